/*
 * Encrypts a plaintext into an encoded SeMessage under a key agreed from the client and server
 * random factors, and decrypts such messages after checking their nonce and source hash. encrypt
 * runs Agreementkey.agreement, which may reuse a ClientRandom from the shared cache, then builds
 * an SM2 envelope and wraps it with platform info. decrypt rebuilds the SM4 key straight from the
 * random factors, parses the message, rejects a bad nonce authentication and only then decrypts.
 * sharkPin, the cache, the certificate and the recipient are fixed at construction, while mode and
 * msgVersion can be changed for later encrypt calls.
 */
package cfca.sadk.menckit.client.helper;

import cfca.sadk.menckit.client.MessageHelper;
import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.client.impl.Agreementkey;
import cfca.sadk.menckit.client.impl.ClientRandom;
import cfca.sadk.menckit.client.impl.SM2EnvelopeRecipient;
import cfca.sadk.menckit.common.AuthResult;
import cfca.sadk.menckit.common.Debugger;
import cfca.sadk.menckit.common.Environment;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.LRUCache;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.PlatformInfo;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.asn1.SeMessage;
import cfca.sadk.menckit.common.helper.SM2EnvelopeHelper;
import cfca.sadk.menckit.common.helper.SM4EncryptedHelper;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.HashHelper;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.FastBase64;

import java.io.IOException;

public class V0MessageHelper implements MessageHelper, SMObjectIdentifiers
{
	/**
	 * Secret used to recover both random factors and passed to the envelope helper. It also
	 * becomes the shareKey of any ClientRandom built during agreement, so the same value must be
	 * used on both sides of a session.
	 */
	private final String sharkPin;

	/**
	 * Shared with Agreementkey: encrypt stores ClientRandom entries here, while decrypt reads it
	 * only for logging.
	 */
	private final LRUCache<String, ClientRandom> cacheLRU;

	private final SM2Cert sm2Cert;

	private final SM2EnvelopeRecipient recipient;

	/**
	 * Passed unchanged to SM2EnvelopeHelper.encryptMessageBySM2; decrypt does not use it.
	 */
	private int mode;

	/**
	 * The default of 1 is always overwritten by the constructor. The value goes into both the
	 * envelope and the SeMessage, whereas decrypt uses the version read from the message itself.
	 */
	private int msgVersion = 1;

	public V0MessageHelper(String sharkPin, LRUCache<String, ClientRandom> cacheLRU, SM2Cert sm2Cert,
			SM2EnvelopeRecipient recipient, int mode, int msgVersion)
	{
		this.sharkPin = sharkPin;
		this.cacheLRU = cacheLRU;
		this.sm2Cert = sm2Cert;
		this.recipient = recipient;
		this.mode = mode;
		this.msgVersion = msgVersion;
	}

	/**
	 * Takes effect from the next encrypt call.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void setMsgVersion(int msgVersion)
	{
		this.msgVersion = msgVersion;
	}

	// 协商密钥，并通过SM2数字信封加密明文消息
	@Override
	public byte[] encrypt(String clientRandom, String serverRandom, byte[] sourceData) throws MenckitException
	{
		// 0，日志记录
		long strTime = System.currentTimeMillis();
		if(Loggings.systemLogger.isInfoEnabled())
		{
			Loggings.systemLogger.info("encryptMessageBySM2: clientRandom={}, serverRandom={}，sourceLength={}",
					clientRandom, serverRandom, Debugger.length(sourceData));
		}
		// 1，参数校验
		Args.notNull(sourceData, "encryptMessageBySM2#sourceData");
		// The size limit is enforced by Args; an oversized input fails before any key work is
		// done.
		Args.assertLimitedSrcLength(sourceData, "encryptMessageBySM2#sourceData");

		// 2，协商密钥
		long strTime1 = System.currentTimeMillis();
		// Recovers both random factors with sharkPin and returns the cached or newly built
		// ClientRandom, together with whether a server random took part.
		Agreementkey agreementResult = Agreementkey.agreement(cacheLRU, sharkPin, sm2Cert, clientRandom, serverRandom);
		long runTime1 = System.currentTimeMillis() - strTime1;

		// 3，SM2数字信封
		sm2Cert.validate();
		long strTime0 = System.currentTimeMillis();
		AuthResult authResult = null;
		try
		{
			// Gives the helper the ClientRandom, which holds the agreement key in SM2-encrypted
			// and hidden form, plus the raw random strings and the recipient identifier.
			authResult = SM2EnvelopeHelper.encryptMessageBySM2(sharkPin, agreementResult.clientRandom, clientRandom,
					serverRandom, recipient.getRecipientIdentifier(), sourceData, mode, msgVersion);
		}
		catch (MenckitException mex)
		{
			// A MenckitException is logged and rethrown unchanged so its error code survives; any
			// other failure is wrapped as msgEncryptFailed below.
			Loggings.errorLogger.error("encryptMessageBySM2 failed: clientRandom={},serverRandom={}",
					clientRandom, serverRandom, mex);
			throw mex;
		}
		catch (Exception ex)
		{
			Loggings.errorLogger.error("encryptMessageBySM2 failed: clientRandom={},serverRandom={}",
					clientRandom, serverRandom, ex);
			throw new MenckitException(Errcode.msgEncryptFailed, "envelopeMessageFailed", ex);
		}
		long runTime0 = System.currentTimeMillis() - strTime0;

		// 4，编码记录日志
		byte[] sourceHash = authResult.getSourceHmac();

		PlatformInfo platformInfo = Environment.INSTANCE.PLATFORM;
		// serverRandomJoinin is recorded in the message so that decrypt can demand a server random
		// when one was used.
		SeMessage message = new SeMessage(authResult, agreementResult.serverRandomJoinin, msgVersion, platformInfo);

		byte[] outputResult;
		try
		{
			outputResult = message.getEncoded();
		}
		catch (IOException io)
		{
			Loggings.errorLogger.error("encryptMessageBySM2 failed: clientRandom={},serverRandom={},sourceHash={}",
					clientRandom, serverRandom, sourceHash, io);
			// An encoding failure is reported as msgEncodeFailed, which keeps it distinct from
			// envelope failures.
			throw new MenckitException(Errcode.msgEncodeFailed, "encryptMessageBySM2Result", io);
		}

		// runTime covers the whole call; runTime1 is agreement only and runTime0 is envelope
		// building only.
		long runTime = System.currentTimeMillis() - strTime;
		if(Loggings.systemLogger.isInfoEnabled())
		{
			Loggings.systemLogger.info(
					"encryptMessageBySM2: sucessfully runtime=[all:{},sm2:{},agreement:{}], sourceHash={}, clientRandom={}, authResult={}, outputResult={}",
					runTime, runTime0, runTime1,
					Debugger.dump(sourceHash), agreementResult.clientRandom, authResult,
					Debugger.dump(outputResult));
		}

		return outputResult;
	}

	// 解密数字信封，并校验原文防篡改
	@Override
	public byte[] decrypt(String clientRandom, String serverRandom, byte[] msgEncryptData) throws MenckitException
	{
		// 0，记录日志
		long strTime = System.currentTimeMillis();
		if(Loggings.systemLogger.isInfoEnabled())
		{
			Loggings.systemLogger.info("decryptMessageBySM4: clientRandom={},serverRandom={}，encryptLength={}",
					clientRandom, serverRandom, Debugger.length(msgEncryptData));
		}
		// 1，参数检查
		Args.notNull(msgEncryptData, "decryptMessageBySM4#msgEncryptData");
		Args.assertLimitedEncLength(msgEncryptData, "decryptMessageBySM4#msgEncryptData");

		// 2，基本校验
		if(msgEncryptData.length < 10)
		{
			// Inputs shorter than 10 bytes are rejected before any key recovery; for example, a
			// 9-byte array ends here with dataLengthInvalid.
			Loggings.errorLogger.error("decryptMessageBySM4 failed: msgEncryptLength={}",
					msgEncryptData.length);
			throw new MenckitException(Errcode.dataLengthInvalid);
		}

		// 3，协商秘钥
		long strTime1 = System.currentTimeMillis();
		// The 16-byte SM4 key is recomputed from the recovered random factors rather than taken
		// from the cache, so decryption does not depend on an earlier encrypt in this process.
		byte[] sm4key = Agreementkey.agreementKey(cacheLRU, sharkPin, clientRandom, serverRandom);
		long runTime1 = System.currentTimeMillis() - strTime1;

		// 4，解码消息（以'M'开头的为Base64编码）
		SeMessage seMessage = null;

		try
		{
			// Base64 of a DER SEQUENCE, whose first byte is 0x30, starts with 'M', while raw DER
			// starts with 0x30 itself, so the first byte tells the two forms apart.
			seMessage = SeMessage
					.getInstance(msgEncryptData[0] == 'M' ? FastBase64.decode(msgEncryptData) : msgEncryptData);
		}
		catch (Exception ex)
		{
			Loggings.errorLogger.error("decryptMessageBySM4 failed: decodingFailed->msgEncryptData={}",
					Debugger.dump(msgEncryptData), ex);
			throw new MenckitException(Errcode.msgDecodeFailed, "decryptMessageBySM4", ex);
		}

		boolean serverRandomJoinin = seMessage.serverRandomJoinin();
		// The message says a server random was mixed in, but none was supplied, so the key used to
		// encrypt cannot be rebuilt. Only this direction is checked here.
		if(serverRandomJoinin && serverRandom == null)
		{
			Loggings.errorLogger.error("decryptMessageBySM4 failed: serverRandomJoinin=true&serverRandom==null");
			throw new MenckitException(Errcode.dataLengthInvalid);
		}

		Loggings.systemLoggerx.info("decryptMessageBySM4: authResult={}", seMessage.getAuthResult());

		// The expected nonce authentication is computed from the message nonce and the rebuilt
		// key. A mismatch, meaning a wrong key or an altered nonce, stops decryption before SM4 is
		// run.
		byte[] authExp = HashHelper.auth(seMessage.getAuthResult().getNonce(), sm4key);
		if(!Arrays.areEqual(authExp, seMessage.getAuthResult().getNonceAuth()))
		{
			Loggings.errorLogger.error(
					"decryptMessageBySM4 failed: authExp={}, authResult={}, msgEncryptData={}",
					Debugger.dump(authExp), seMessage.getAuthResult(), Debugger.dump(msgEncryptData));
			throw new MenckitException(Errcode.nonceInvalid, "nonceAuthFailed");
		}

		byte[] envelopedData = seMessage.getAuthResult().getEncryptData();
		byte[] sourceHash = seMessage.getSourceHmac();
		byte[] outputResult = null;

		long strTime0 = System.currentTimeMillis();
		try
		{
			// The source hash is passed so the helper can detect tampering with the plaintext. The
			// message's own version selects the format.
			outputResult = SM4EncryptedHelper.decryptMessage(sm4key, envelopedData, sourceHash, seMessage.getVersion());
		}
		catch (MenckitException cex)
		{
			Loggings.errorLogger.error(
					"decryptMessageBySM4 failed: sourceHash={},sourceLength={}, msgEncryptData={}",
					Debugger.dump(sourceHash), Debugger.dump(outputResult),
					Debugger.dump(msgEncryptData), cex);
			// Same pattern as in encrypt: MenckitException passes through, and other exceptions
			// become msgDecryptFailed.
			throw cex;
		}
		catch (Exception ex)
		{
			Loggings.errorLogger.error(
					"decryptMessageBySM4 failed: sourceHash={},sourceLength={}, msgEncryptData={}",
					Debugger.dump(sourceHash), Debugger.dump(outputResult),
					Debugger.dump(msgEncryptData));
			throw new MenckitException(Errcode.msgDecryptFailed, "decryptMessageBySM4", ex);
		}
		long runTime0 = System.currentTimeMillis() - strTime0;
		long runTime = System.currentTimeMillis() - strTime;
		if(Loggings.systemLogger.isInfoEnabled())
		{
			Loggings.systemLogger.info(
					"decryptMessageBySM4 sucessfully: runtime=[all:{},sm4:{},agreement:{}], sourceHash={}, outputResult={}",
					runTime, runTime0, runTime1,
					Debugger.dump(sourceHash), Debugger.dump(outputResult));
		}
		return outputResult;
	}
}
