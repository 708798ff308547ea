/*
 * Handles server-side messages in one format: it opens client envelopes through an SM2 decryptor
 * callback, encrypts replies with an SM4 session key, and answers a key exchange. decrypt and
 * exchangeKey both parse their input with decodeSeMessage and open it through
 * decryptMessageInternal, while encrypt and exchangeKey build an AuthResult with
 * encryptMessageInternal and wrap it in a DER-encoded SeMessage. The only shared state is the
 * verifyServerRandom flag, which is set once at construction and passed into every SM2 decryption.
 * Each failure is logged and raised as a MenckitException carrying an Errcode.
 */
package cfca.sadk.menckit.server.helper;

import cfca.sadk.menckit.common.AuthResult;
import cfca.sadk.menckit.common.Debugger;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.PlatformInfo;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.asn1.SeMessage;
import cfca.sadk.menckit.common.bean.SM2Result;
import cfca.sadk.menckit.common.helper.SM2EnvelopeHelper;
import cfca.sadk.menckit.common.helper.SM4EncryptedHelper;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.menckit.server.DataResult;
import cfca.sadk.menckit.server.ISM2Decryptor;
import cfca.sadk.menckit.server.KeyHandle;
import cfca.sadk.menckit.server.MessageHelper;
import cfca.sadk.menckit.server.impl.ServerRandom;
import cfca.sadk.org.bouncycastle.util.FastBase64;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class V0MessageHelper implements MessageHelper, SMObjectIdentifiers {
	/**
	 * Passed unchanged to SM2EnvelopeHelper.decryptMessageBySM2 on every decryption, from both
	 * decrypt and exchangeKey, and never changed after construction.
	 */
	private boolean verifyServerRandom;

	public V0MessageHelper(boolean verifyServerRandom) {
		this.verifyServerRandom = verifyServerRandom;
	}

	/**
	 * Rejects a null callback or over-long input before parsing, then lets the SM2 helper recover
	 * the plaintext. The join flag comes from the message itself and exchange is false. The
	 * plaintext is returned with the request's platform info.
	 */
	public DataResult decrypt(String keyHandle, ISM2Decryptor callback, String serverRandom, byte[] encryptData)
			throws MenckitException {
		long strTime = System.currentTimeMillis();
		Loggings.systemLogger.info("decryptMessageBySM2: serverRandom={}, keyHandle={}, callback={}, encryptData={}",
				serverRandom, keyHandle, callback, Debugger.length(encryptData));

		Args.notNull(callback, "callback");
		Args.assertLimitedEncLength(encryptData, "encryptData");
		SeMessage message = decodeSeMessage(encryptData, "encryptData");
		long strTime0 = System.currentTimeMillis();
		SM2Result sm2Result = decryptMessageInternal(callback, keyHandle, serverRandom, message.getAuthResult(),
				message.getSourceHmac(), message.serverRandomJoinin(), message.getVersion(), encryptData, false);
		long runTime0 = System.currentTimeMillis() - strTime0;
		PlatformInfo platformInfo = message.getPlatformInfo();
		// The key handle in the result is taken from the ServerRandom the SM2 helper recovered,
		// not from the keyHandle argument.
		DataResult outputResult = new DataResult(sm2Result.data, sm2Result.random.getkeyHandle(), platformInfo);
		long runTime = System.currentTimeMillis() - strTime;
		Loggings.systemLogger.info(
				"decryptMessageBySM2: successfully runtime=[all:{},sm2:{}],sourceHmac={}, serverRandom={}, outputResult={}",
				runTime, runTime0,
				Debugger.dump(message.getSourceHmac()), sm2Result.random, outputResult);
		return outputResult;
	}

	/**
	 * Rebuilds a ServerRandom from keyHandle and requires it to match the caller's serverRandom
	 * before any encryption is done. It then SM4-encrypts sourceData and wraps the result with
	 * that ServerRandom's join flag, message version and key tag, returning DER bytes.
	 */
	public byte[] encrypt(String keyHandle, String serverRandom, byte[] sourceData) throws MenckitException {
		long strTime = System.currentTimeMillis();
		Loggings.systemLogger.info("encryptMessageBySM4: serverRandom={}, keyHandle={}, sourceLength={}",
				serverRandom, keyHandle, Debugger.length(sourceData));
		Args.notNull(keyHandle, "keyHandle");
		Args.notNull(sourceData, "sourceData");
		Args.assertLimitedSrcLength(sourceData, "sourceData");
		ServerRandom srandom = new ServerRandom(keyHandle);
		if (!srandom.matchServerRandom(serverRandom)) {
			// Cleared before throwing, so the rejection path also calls clear() on the rebuilt
			// ServerRandom.
			srandom.clear();
			Loggings.errorLogger.error("encryptMessageBySM4 failed: serverRandom not match->keyHandle={}, serverRandom={}",
					keyHandle, serverRandom);
			throw new MenckitException(Errcode.serverRandomInvalid, "erverRandom not match");
		}
		long strTime0 = System.currentTimeMillis();
		AuthResult authResult = null;
		try {
			authResult = encryptMessageInternal(srandom, sourceData);
		} finally {
			// Runs whether encryption succeeds or throws, so clear() is called on both outcomes.
			srandom.clear();
		}
		long runTime0 = System.currentTimeMillis() - strTime0;
		byte[] sourceHmac = authResult.getSourceHmac();
		SeMessage message = new SeMessage(authResult, srandom.serverRandomJoinin(), srandom.getMsgVersion());
		message.setKeyTag(srandom.getKeyTag());
		byte[] outputResult = null;
		try {
			outputResult = message.getEncoded("DER");
		} catch (IOException e) {
			Loggings.errorLogger.error("encryptMessageBySM4 failed", e);
			throw new MenckitException(Errcode.msgEncodeFailed, "encryptMessageBySM4 failed: encoding failed", e);
		}
		long runTime = System.currentTimeMillis() - strTime;
		// The guard skips building Debugger.dump of the whole output when info logging is off.
		if (Loggings.systemLogger.isInfoEnabled()) {
			Loggings.systemLogger.info(
					"encryptMessageBySM4: sucessfully runtime=[all:{},sm4:{}],sourceHmac={}, serverRandom={}, outputResult={}",
					runTime, runTime0, Debugger.dump(sourceHmac),
					srandom, Debugger.dump(outputResult));
		}
		return outputResult;
	}

	/**
	 * Decrypts the client's encrypted random with exchange set to true, no key handle and the join
	 * flag false. The ServerRandom recovered by SM2 then supplies the session key that
	 * SM4-encrypts the decoded serverRandom bytes as the reply. The reply is returned with the
	 * recovered key handle and the request's platform info.
	 */
	public DataResult exchangeKey(ISM2Decryptor callback, String serverRandom, byte[] encryptClientRandom)
			throws MenckitException {
		long strTime = System.currentTimeMillis();
		Loggings.systemLogger.info("encryptServerRandom: serverRandom={}, callback={}, encryptData={}",
				callback, serverRandom, Debugger.dump(encryptClientRandom));
		Args.notNull(callback, "callback");
		Args.notNull(serverRandom, "serverRandom");
		Args.assertLimitedRndLength(encryptClientRandom, "encryptClientRandom");
		SeMessage message = decodeSeMessage(encryptClientRandom, "encryptClientRandom");
		byte[] serverRandomBytes = null;
		try {
			// serverRandom must be valid Base64; any decoding exception becomes
			// serverRandomRecoveryFailed.
			serverRandomBytes = Strings.decodeBase64(serverRandom);
		} catch (Exception e) {
			Loggings.errorLogger.error("encryptServerRandom failed(serverRandom invalid): callback={},serverRandom={},encryptData={}",
					callback, serverRandom, Debugger.dump(encryptClientRandom), e);
			throw new MenckitException(Errcode.serverRandomRecoveryFailed, "encryptServerRandom failed: serverRandom invalid", e);
		}
		// At least 16 decoded bytes are required. For example, a 12-character Base64 string
		// decodes to 9 bytes and is rejected here before any SM2 work.
		if (serverRandomBytes.length < 16) {
			Loggings.errorLogger
					.error("encryptServerRandom failed(serverRandomLength invalid): callback={},serverRandom={},encryptData={}",
							callback, serverRandom, Debugger.dump(encryptClientRandom));
			throw new MenckitException(Errcode.serverRandomInvalid, "encryptServerRandom failed: serverRandomLength invalid");
		}
		long strTime0 = System.currentTimeMillis();
		SM2Result sm2Result = decryptMessageInternal(callback, null, serverRandom, message
				.getAuthResult(), message.getSourceHmac(), false, message
				.getVersion(), encryptClientRandom, true);
		long runTime0 = System.currentTimeMillis() - strTime0;

		PlatformInfo platformInfo = message.getPlatformInfo();

		ServerRandom serverRandomNoneSR = sm2Result.random;
		long strTime1 = System.currentTimeMillis();
		AuthResult authResult;
		KeyHandle keyHandle;
		try {
			authResult = encryptMessageInternal(serverRandomNoneSR, serverRandomBytes);
			// The key handle is read inside the try, before the finally block calls clear().
			keyHandle = serverRandomNoneSR.getkeyHandle();
		} finally {
			serverRandomNoneSR.clear();
		}
		long runTime1 = System.currentTimeMillis() - strTime1;
		byte[] sourceHmac = authResult.getSourceHmac();
		// The reply is built with the join flag false, as was the request decryption above.
		message = new SeMessage(authResult, false, serverRandomNoneSR.getMsgVersion());
		message.setKeyTag(serverRandomNoneSR.getKeyTag());
		byte[] encoding = null;
		try {
			encoding = message.getEncoded("DER");
		} catch (IOException e) {
			Loggings.errorLogger.error("encryptServerRandom failed: encoding failed", e);
			throw new MenckitException(Errcode.msgEncodeFailed, "encryptServerRandom", e);
		}
		DataResult outputResult = new DataResult(encoding, keyHandle, platformInfo);
		long runTime = System.currentTimeMillis() - strTime;
		if (Loggings.systemLogger.isInfoEnabled()) {
			Loggings.systemLogger.info(
					"encryptServerRandom: sucessfully  runtime=[all:{},sm2:{},sm4:{}],sourceHmac={} outputResult={}",
					runTime, runTime0, runTime1,
					Debugger.dump(sourceHmac), outputResult);
		}
		return outputResult;
	}

	/**
	 * Collects the key tag, session key, encoded form, encrypt mode and message version from the
	 * ServerRandom and hands them to SM4EncryptedHelper. A MenckitException is rethrown as is, and
	 * any other exception is wrapped as msgEncryptFailed; both are logged first. Callers own the
	 * clear() of the ServerRandom.
	 */
	private AuthResult encryptMessageInternal(ServerRandom serverRandom, byte[] sourceData) throws MenckitException {
		long strTime = System.currentTimeMillis();
		AuthResult authResult = null;
		try {
			byte[] keyTag = serverRandom.getKeyTag();
			byte[] sm4key = serverRandom.getSessionKey();
			String encoded = serverRandom.encoded();
			int encryptMode = serverRandom.getEncryptMode();
			int msgVersion = serverRandom.getMsgVersion();
			authResult = SM4EncryptedHelper.encryptMessage(sm4key, keyTag, sourceData, encoded, encryptMode,
					msgVersion);
		} catch (MenckitException e) {
			Loggings.errorLogger.error("encryptMessageBySM4 failed", e);
			throw e;
		} catch (Exception e) {
			Loggings.errorLogger.error("encryptMessageBySM4 failed", e);
			throw new MenckitException(Errcode.msgEncryptFailed, "encryptMessageBySM4", e);
		}
		long runtime = System.currentTimeMillis() - strTime;
		Loggings.systemLoggerx.info("encryptMessageBySM4: sucessfully runtime={}, sourceLength={},encryptModel={}",
				runtime, Debugger.length(sourceData),
				serverRandom.getEncryptMode());
		return authResult;
	}

	/**
	 * Adds the verifyServerRandom flag to the caller's arguments and forwards them to the SM2
	 * helper. encryptData is used only in the error logs; the helper works from the already parsed
	 * AuthResult and sourceHmac. Errors are logged and rethrown, with non-Menckit ones wrapped as
	 * msgDecryptFailed.
	 */
	private SM2Result decryptMessageInternal(ISM2Decryptor callback, String keyHandle, String serverRandom,
			AuthResult authResult, byte[] sourceHmac, boolean serverRandomJoinin, int msgVersion, byte[] encryptData,
			boolean exchange) throws MenckitException {
		try {
			return SM2EnvelopeHelper.decryptMessageBySM2(callback, keyHandle, serverRandom, authResult,
					sourceHmac, serverRandomJoinin, this.verifyServerRandom, msgVersion, exchange);
		} catch (MenckitException e) {
			Loggings.errorLogger.error(
					"decryptMessageBySM2 failed: callback={}, keyHandle={}, serverRandom={}, encryptData={}",
					callback, keyHandle, serverRandom, Debugger.dump(encryptData), e);

			throw e;
		} catch (Exception e) {
			Loggings.errorLogger.error(
					"decryptMessageBySM2 failed: callback={}, keyHandle={}, serverRandom={}, encryptData={}",
					callback, keyHandle, serverRandom, Debugger.dump(encryptData), e);

			throw new MenckitException(Errcode.msgDecryptFailed, "decryptMessageBySM2", e);
		}
	}

	/**
	 * Checks for null, rejects input shorter than 10 bytes, Base64-decodes when needed, then
	 * parses the SeMessage. Short input or bad Base64 gives msgFormatInvalid, and a parse failure
	 * gives msgDecodeFailed.
	 */
	private SeMessage decodeSeMessage(byte[] encryptedData, String name) throws MenckitException {
		Args.notNull(encryptedData, name);

		// The length check applies to the raw input, so a 9-byte argument fails here whether or
		// not it is Base64.
		if (encryptedData.length < 10) {
			Loggings.errorLogger.error("decodeSeMessage failed: encryptData shortage");
			throw new MenckitException(Errcode.msgFormatInvalid, "decodeSeMessage failed: encryptData shortage");
		}

		// Input starting with 'M' is treated as Base64 text
		try {
			encryptedData = encryptedData[0] == 'M' ? FastBase64.decode(encryptedData) : encryptedData;
		} catch (IOException e) {
			Loggings.errorLogger.error("decodeSeMessage base64Decode failed: encryptData={}",
					Debugger.dump(encryptedData), e);
			throw new MenckitException(Errcode.msgFormatInvalid, "decodeSeMessage base64Decode failed", e);
		}
		try {
			// Receives the decoded bytes when the input was Base64, otherwise the original array.
			return SeMessage.getInstance(encryptedData);
		} catch (Exception e) {
			Loggings.errorLogger.error("decodeSeMessage failed: encryptData={}", Debugger.dump(encryptedData), e);
			throw new MenckitException(Errcode.msgDecodeFailed, "decodeSeMessage failed", e);
		}
	}
}
