/*
 * Encrypts and decrypts in-memory byte arrays with an SM4 key agreed from a client random and an
 * optional server random, putting a MessagePart header in front of the ciphertext. encrypt builds
 * the header from platform info, a nonce and its keyed auth, the SM2-encrypted client random as
 * recipients, and the algorithm identifier. It then hands header and data to SM4FastHelper in GCM
 * or CBC-with-HMAC form, as chosen by mode. decrypt parses that header back, checks its length,
 * the server-random flag and the nonce auth against the key derived from the same randoms, and
 * then picks GCM or CBC from the stored algorithm, not from mode.
 */
package cfca.sadk.menckit.client.helper;

import cfca.sadk.menckit.client.MessageHelper;
import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.client.impl.Agreementkey;
import cfca.sadk.menckit.client.impl.ClientRandom;
import cfca.sadk.menckit.client.impl.Recipients;
import cfca.sadk.menckit.client.impl.SM2EnvelopeRecipient;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Debugger;
import cfca.sadk.menckit.common.Environment;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.LRUCache;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.fastasn1.ContentInfoPart;
import cfca.sadk.menckit.common.fastasn1.MessagePart;
import cfca.sadk.menckit.common.helper.Algorithms;
import cfca.sadk.menckit.common.helper.SM4FastHelper;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.DataHelper;
import cfca.sadk.menckit.common.util.HashHelper;
import cfca.sadk.menckit.common.util.Nonce;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.GCMParameters;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.SecureRandoms;

import java.io.IOException;

public class FastMessageHelper implements MessageHelper, SMObjectIdentifiers {

	private final String sharkPin;
	/**
	 * Every Agreementkey call gets this cache together with sharkPin, so encrypt and decrypt on
	 * one helper derive keys from the same cached client randoms.
	 */
	private final LRUCache<String, ClientRandom> cacheLRU;
	private final SM2Cert sm2Cert;
	private final SM2EnvelopeRecipient recipient;

	/**
	 * Read only by encrypt: any value other than Constants.MODE_GCM gives SM4-CBC with an HMAC,
	 * and decrypt ignores it in favour of the algorithm recorded in the message.
	 */
	private int mode;
	/**
	 * Always 1 here, because the constructor sets it and no setter exists; encrypt passes it to
	 * Nonce to pick the nonce format.
	 */
	private int msgVersion = 1;

	public FastMessageHelper(String sharkPin, LRUCache<String, ClientRandom> cacheLRU, SM2Cert sm2Cert,
			SM2EnvelopeRecipient recipient, int mode) {
		this.sharkPin = sharkPin;
		this.cacheLRU = cacheLRU;
		this.sm2Cert = sm2Cert;
		this.recipient = recipient;
		this.mode = mode;
		this.msgVersion = 1;
	}

	/**
	 * Affects only later encrypt calls; messages already produced in the other mode still decrypt.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public byte[] encrypt(String clientRandom, String serverRandom, byte[] sourceData) throws MenckitException {
		Args.notNull(clientRandom, "clientRandom");
		Args.notNull(sourceData, "sourceData");
		long strTime = System.currentTimeMillis();
		int sourceLength = sourceData.length;
		if (Loggings.systemLogger.isInfoEnabled()) {
			Loggings.systemLogger.info("encryptBySM2: clientRandom={}, serverRandom={}，sourceLength={}",
					clientRandom, serverRandom, sourceLength);
		}

		if (msgVersion == 0) {
			throw new MenckitException(Errcode.argumentInvalid, "V1DoNotSupport");
		}

		// The agreement result supplies the SM2-encrypted client random that goes into the
		// recipients, and the flag saying whether the server random took part in the key; both are
		// written into the header below.
		Agreementkey agreementResult = Agreementkey.agreement(cacheLRU, sharkPin, sm2Cert, clientRandom,
				serverRandom);
		sm2Cert.validate();

		/*
		 * 检验明文长度
		 */
		int maxBytesSize = 2147479551;
		if (sourceLength > maxBytesSize) {
			Loggings.errorLogger.error("sourceFileInvalid: length={}", sourceLength);
			throw new MenckitException(Errcode.readFileFailed, "sourceFileLengthLimited=" + sourceLength);
		}

		// The key is fetched again through the same cache, pin and randoms; decrypt repeats this
		// call, so both sides must pass identical clientRandom and serverRandom values.
		byte[] sm4key = Agreementkey.agreementKey(cacheLRU, sharkPin, clientRandom, serverRandom);
		byte[] nonce = Nonce.INSTANCE.nonce(msgVersion);
		// The nonce is authenticated with the key so that decrypt can detect a different key
		// before it touches the ciphertext.
		byte[] nonceAuth = HashHelper.auth(nonce, sm4key);

		/*
		 * 因为有Padding，所以输出的length不一定哪个大
		 */
		byte[] sm4Iv;
		AlgorithmIdentifier algorithm;
		// encryptedLength is fixed in the header before encryption runs, so it has to match what
		// SM4FastHelper will actually output.
		int encryptedLength = 0;
		int icvLength = Constants.GCM_ICVLENGTH;
		// icvLength counts bits; dividing by Byte.SIZE gives the tag length in bytes.
		int macLength = icvLength / Byte.SIZE;

		// GCM output is the plaintext plus the tag, and the random IV is macLength bytes long;
		// GCMParameters stores IV and tag length so decrypt can read them back.
		if (mode == Constants.MODE_GCM) {
			/* AT SM4-GCM , encryptData.length == sourceData.length + macLength */
			encryptedLength = sourceLength + macLength;
			sm4Iv = SecureRandoms.getInstance().genBytes(macLength);
			algorithm = new AlgorithmIdentifier(sm4GCM.getId(), new GCMParameters(sm4Iv, macLength));
		} else {
			/* AT SM4-CBC , sourceData.length <= encryptData.length */
			encryptedLength = 16 + ((sourceLength >> 4) << 4);
			// The CBC length above rounds the plaintext down to a multiple of 16 and adds one
			// block: 20 bytes gives 16 + 16 = 32, 32 bytes gives 16 + 32 = 48, and empty input
			// gives 16. The IV is one 16-byte block stored as an octet string.
			sm4Iv = SecureRandoms.getInstance().genBytes(16);
			algorithm = new AlgorithmIdentifier(sm4Encrypt.getId(), new DEROctetString(sm4Iv));
		}
		byte[] algorithmBytes;
		try {
			// The DER-encoded algorithm goes into the header, and decrypt parses it back with
			// AlgorithmIdentifier.getInstance.
			algorithmBytes = algorithm.getEncoded();
		} catch (IOException e) {
			throw new MenckitException(Errcode.argumentInvalid, "algorithmInvalid", e);
		}

		byte[] platformInfo;
		try {
			platformInfo = Environment.INSTANCE.PLATFORM.getEncoded();
		} catch (IOException e) {
			throw new MenckitException(Errcode.argumentInvalid, "platformInfoInvalid", e);
		}

		// GCM carries its own authentication tag, so an HMAC section is requested only for CBC.
		boolean withHmac = mode != Constants.MODE_GCM;
		byte[] sm2EncryptData = agreementResult.clientRandom.getClientRandomSM2Cipher();
		RecipientIdentifier recipientIdentifier = recipient.getRecipientIdentifier();
		byte[] recipients = Recipients.buildRecipients(sm2EncryptData, recipientIdentifier);
		boolean joinin = agreementResult.serverRandomJoinin;
		MessagePart messagePart = new MessagePart(platformInfo, joinin, true, withHmac, encryptedLength);
		messagePart.setNonce(nonce);
		messagePart.setNonceHmac(nonceAuth);
		messagePart.contentInfo().setRecipients(recipients);
		messagePart.contentInfo().setEciAlgorithm(algorithmBytes);

		byte[] encryptData = null;
		if (withHmac) {
			// The CBC helper and the GCM helper both write the header in front of the ciphertext
			// they return.
			encryptData = SM4FastHelper.encryptBySM4(sm4key, sm4Iv, sourceData, messagePart);
		} else {
			encryptData = SM4FastHelper.encryptByGCM(sm4key, sm4Iv, sourceData, messagePart, icvLength, null);
		}

		long runTime = System.currentTimeMillis() - strTime;
		if (Loggings.systemLogger.isInfoEnabled()) {
			Loggings.systemLogger.info("encryptBySM2: sucessfully runtime={}, sourceLength={}, outputLength={}",
					runTime, sourceLength, encryptData.length);
		}

		return encryptData;
	}

	@Override
	public byte[] decrypt(String clientRandom, String serverRandom, byte[] encryptData) throws MenckitException {
		Args.notNull(clientRandom, "clientRandom");
		Args.notNull(encryptData, "encryptData");
		long strTime = System.currentTimeMillis();
		int length = encryptData.length;
		if (Loggings.systemLogger.isInfoEnabled()) {
			Loggings.systemLogger.info("decryptBySM4(length=={})", length);
		}

		int maxBytesSize = Integer.MAX_VALUE;
		if (length > maxBytesSize) {
			Loggings.errorLogger.error("encryptLengthInvalid: length={}", length);
			throw new MenckitException(Errcode.readFileFailed, "encryptLengthLimited=" + length);
		}

		// Only the leading header bytes are parsed here; the full array, data included, still goes
		// to the SM4 helper together with messagePart, which carries the data offset.
		byte[] part = DataHelper.readPart(encryptData);
		MessagePart messagePart;
		try {
			messagePart = new MessagePart(part);
		} catch (Exception e) {
			Loggings.errorLogger.error("encryptEncodingInvalid: length={}, part={}", length, Strings.encodeHex(part),
					e);
			throw new MenckitException(Errcode.msgDecodeFailed, "encryptEncodingInvalid", e);
		}
		ContentInfoPart contentInfoPart = messagePart.contentInfo();
		// Enveloped content is refused; this path handles only symmetric SM4 messages.
		if (contentInfoPart.isEnveloped()) {
			Loggings.errorLogger.error("encryptEncodingInvalid: length={}, NOT SM4", length);
			throw new MenckitException(Errcode.msgDecodeFailed, "encryptEncodingInvalid: NOT SM4");
		}

		int dataLength = messagePart.getDataLength();
		// Header offset plus declared data length must equal the input length exactly, so
		// truncated input or trailing bytes are rejected; an offset of 100 with a data length of
		// 48 needs exactly 148 bytes.
		if (dataLength + messagePart.getDataOffset() != length) {
			throw new MenckitException(Errcode.sm4DecryptFailed, "decryptFileBySM4: fileLengthInvalid==" + length);
		}

		boolean serverRandomJoinin = messagePart.isServerRandomJoinin();
		// When the sender mixed the server random into the key, the key cannot be rebuilt without
		// it.
		if (serverRandomJoinin && serverRandom == null) {
			Loggings.errorLogger.error("decryptBySM4 failed: serverRandomJoinin=true&serverRandom==null");
			throw new MenckitException(Errcode.dataLengthInvalid);
		}

		byte[] sm4key = Agreementkey.agreementKey(cacheLRU, sharkPin, clientRandom, serverRandom);
		AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(contentInfoPart.getEciAlgorithm());

		ASN1ObjectIdentifier algorithmOID = Algorithms.checkOID(algorithm.getAlgorithm());
		// The mode comes from the stored OID, so the helper's own mode does not matter here; any
		// OID other than sm4GCM takes the CBC branch.
		boolean isGCMMode = sm4GCM.equals(algorithmOID);

		byte[] authExp = HashHelper.auth(messagePart.getNonce(), sm4key);
		// A mismatch means the key derived from these randoms differs from the one that
		// authenticated the nonce, and decryption is refused before any ciphertext is processed.
		if (!Arrays.areEqual(authExp, messagePart.getNonceHmac())) {
			Loggings.errorLogger.error("decryptBySM4 failed: authExp={}, authResult={}", Debugger.dump(authExp),
					messagePart.getNonceHmac());
			throw new MenckitException(Errcode.nonceInvalid, "nonceAuthFailed");
		}

		byte[] decryptData = null;
		if (isGCMMode) {
			GCMParameters gcm = GCMParameters.getInstance(algorithm.getParameters());
			// getIcvLen holds the tag length in bytes; multiplying by Byte.SIZE restores the bit
			// length that encrypt passed as icvLength.
			int macLength = Byte.SIZE * gcm.getIcvLen();
			decryptData = SM4FastHelper.decryptByGCM(sm4key, gcm.getNonce(), encryptData, messagePart, macLength,
					null);
		} else {
			// In CBC mode the algorithm parameters are the raw 16-byte IV written by encrypt.
			byte[] sm4Iv = ASN1OctetString.getInstance(algorithm.getParameters()).getOctets();
			decryptData = SM4FastHelper.decryptBySM4(sm4key, sm4Iv, encryptData, messagePart);
		}

		long runTime = System.currentTimeMillis() - strTime;
		if (Loggings.systemLogger.isInfoEnabled()) {
			Loggings.systemLogger.info("decryptBySM4: sucessfully runtime={}, encryptLength={}, outputLength={}",
					runTime, encryptData.length, decryptData.length);
		}
		return decryptData;
	}

}
