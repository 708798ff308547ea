/*
 * Encrypts one file into another and decrypts it back, using an SM4 key agreed from a client
 * random and an optional server random, with a MessagePart header in front of the ciphertext.
 * encryptFile checks the source file and its size and builds the header with the nonce, the nonce
 * auth, the recipients and the algorithm. It then lets SM4FileHelper stream the data in GCM or
 * CBC-with-HMAC form, as chosen by mode. decryptFile reads only the header from the encrypted
 * file, validates the lengths, the server-random flag and the nonce auth, and picks GCM or CBC
 * from the recorded algorithm. mode and msgVersion can both be changed after construction.
 */
package cfca.sadk.menckit.client.helper;

import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.client.StreamHelper;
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
import cfca.sadk.menckit.common.helper.SM4FileHelper;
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

import java.io.File;
import java.io.IOException;

public class FastStreamHelper implements StreamHelper, SMObjectIdentifiers {

	private final String sharkPin;
	/**
	 * Every Agreementkey call gets this cache with sharkPin, so encryption and decryption on the
	 * same helper see the same cached client randoms.
	 */
	private final LRUCache<String, ClientRandom> cacheLRU;
	private final SM2Cert sm2Cert;
	private final SM2EnvelopeRecipient recipient;

	/**
	 * Read only by encryptFile: Constants.MODE_GCM selects GCM, and every other value selects CBC
	 * with an HMAC.
	 */
	private int mode;
	/**
	 * Selects the nonce format for encryptFile, which rejects 0; decryptFile never reads it.
	 */
	private int msgVersion = 1;

	public FastStreamHelper(String sharkPin, LRUCache<String, ClientRandom> cacheLRU, SM2Cert sm2Cert,
			SM2EnvelopeRecipient recipient, int mode, int msgVersion) {
		this.sharkPin = sharkPin;
		this.cacheLRU = cacheLRU;
		this.sm2Cert = sm2Cert;
		this.recipient = recipient;
		this.mode = mode;
		this.msgVersion = msgVersion;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Setting 0 makes every later encryptFile call fail with V1DoNotSupport.
	 */
	public void setMsgVersion(int msgVersion) {
		this.msgVersion = msgVersion;
	}

	@Override
	public void encryptFile(String sourcePath, String outputPath, String clientRandom, String serverRandom)
			throws MenckitException {
		Args.notNull(clientRandom, "clientRandom");
		Args.notNull(sourcePath, "sourcePath");
		Args.notNull(outputPath, "outputPath");
		long strTime = System.currentTimeMillis();
		if (Loggings.systemLogger.isInfoEnabled()) {
			Loggings.systemLogger.info("encryptFile: clientRandom={}, serverRandom={}，sourcePath={}", clientRandom,
					serverRandom, sourcePath);
		}

		if (msgVersion == 0) {
			throw new MenckitException(Errcode.argumentInvalid, "V1DoNotSupport");
		}

		// The agreement supplies the SM2-encrypted client random for the recipients and the
		// server-random flag for the header; the same randoms give the SM4 key below.
		Agreementkey agreementResult = Agreementkey.agreement(cacheLRU, sharkPin, sm2Cert, clientRandom,
				serverRandom);
		sm2Cert.validate();

		File sourceFile = new File(sourcePath);
		String path = sourceFile.getAbsolutePath();
		// A missing path or a directory is rejected before any key material is used to write
		// output.
		if (!sourceFile.exists() || !sourceFile.isFile()) {
			Loggings.errorLogger.error("sourceFileInvalid: path={}", path);
			throw new MenckitException(Errcode.readFileFailed, "sourceFileInvalid=" + path);
		}
		if (Loggings.systemLogger.isInfoEnabled()) {
			Loggings.systemLogger.info("sourceFile(length=={}, path={})", sourceFile.length(), path);
		}

		/*
		 * 检验明文长度
		 */
		long maxBytesLong = 2147479551L;
		// File.length returns a long, so the cap is compared as a long before any int arithmetic.
		long sourceFileLength = sourceFile.length();
		if (sourceFileLength > maxBytesLong) {
			Loggings.errorLogger.error("sourceFileInvalid: path={}, length={}", path, sourceFileLength);
			throw new MenckitException(Errcode.readFileFailed, "sourceFileLengthLimited=" + sourceFileLength);
		}

		File outputFile = new File(outputPath);

		byte[] sm4key = Agreementkey.agreementKey(cacheLRU, sharkPin, clientRandom, serverRandom);
		byte[] nonce = Nonce.INSTANCE.nonce(msgVersion);
		// The nonce auth lets decryptFile reject a key that differs from this one before it reads
		// the ciphertext.
		byte[] nonceAuth = HashHelper.auth(nonce, sm4key);

		/*
		 * 因为有Padding，所以输出的length不一定哪个大
		 */
		byte[] sm4Iv;
		AlgorithmIdentifier algorithm;
		int encryptedLength = 0;
		int icvLength = Constants.GCM_ICVLENGTH;
		// icvLength counts bits and macLength counts bytes; GCMParameters records the byte count.
		int macLength = icvLength / Byte.SIZE;

		// GCM output is the plaintext plus the tag, and the random IV is macLength bytes long.
		if (mode == Constants.MODE_GCM) {
			/* AT SM4-GCM , encryptData.length == sourceData.length + macLength */
			encryptedLength = (int) (sourceFileLength + macLength);
			sm4Iv = SecureRandoms.getInstance().genBytes(macLength);
			algorithm = new AlgorithmIdentifier(sm4GCM.getId(), new GCMParameters(sm4Iv, macLength));
		} else {
			/* AT SM4-CBC , sourceData.length <= encryptData.length */
			encryptedLength = (int) (16L + ((sourceFileLength >> 4) << 4));
			// CBC rounds the plaintext down to a multiple of 16 and adds one block, so 100 bytes
			// gives 16 + 96 = 112; with the cap above the sum is at most 2147479551 + 16, below
			// Integer.MAX_VALUE, so the int cast cannot wrap.
			sm4Iv = SecureRandoms.getInstance().genBytes(16);
			algorithm = new AlgorithmIdentifier(sm4Encrypt.getId(), new DEROctetString(sm4Iv));
		}
		byte[] algorithmBytes;
		try {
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

		// GCM carries its own tag, so only CBC asks MessagePart for an HMAC section.
		boolean withHmac = mode != Constants.MODE_GCM;
		byte[] sm2EncryptData = agreementResult.clientRandom.getClientRandomSM2Cipher();
		RecipientIdentifier recipientIdentifier = recipient.getRecipientIdentifier();
		byte[] recipients = Recipients.buildRecipients(sm2EncryptData, recipientIdentifier);
		boolean joinin = agreementResult.serverRandomJoinin;
		// The data length is fixed in the header before any data is streamed, so it must match
		// what SM4FileHelper writes.
		MessagePart messagePart = new MessagePart(platformInfo, joinin, true, withHmac, encryptedLength);
		messagePart.setNonce(nonce);
		messagePart.setNonceHmac(nonceAuth);
		messagePart.contentInfo().setRecipients(recipients);
		messagePart.contentInfo().setEciAlgorithm(algorithmBytes);

		if (withHmac) {
			SM4FileHelper.encryptBySM4(sm4key, sm4Iv, sourceFile, outputFile, messagePart);
		} else {
			/* zero-filled placeholder for the source HMAC */
			byte[] tempSourceHmac = new byte[32];
			messagePart.setSourceHmac(tempSourceHmac);
			// Only this GCM path presets sourceHmac; the CBC call receives the header without one.
			SM4FileHelper.encryptByGCM(sm4key, sm4Iv, sourceFile, outputFile, messagePart, icvLength, null);
		}

		long runTime = System.currentTimeMillis() - strTime;
		if (Loggings.systemLogger.isInfoEnabled()) {
			Loggings.systemLogger.info(
					"encryptFile: sucessfully runtime=[all:{}], sourcePath={}, outputPath={}",
					runTime, sourcePath, outputPath);
		}
	}

	@Override
	public void decryptFile(String encryptPath, String outputPath, String clientRandom, String serverRandom)
			throws MenckitException {
		Args.notNull(encryptPath, "encryptPath");
		Args.notNull(outputPath, "outputPath");

		File encryptFile = new File(encryptPath);
		String path = encryptFile.getAbsolutePath();
		// Directories and missing paths are rejected in the same way as in encryptFile.
		boolean existFile = encryptFile.exists() && encryptFile.isFile();
		if (existFile) {
			if (Loggings.systemLogger.isInfoEnabled()) {
				Loggings.systemLogger.info("encryptFile(length=={}, path={})", encryptFile.length(), path);
			}
		} else {
			Loggings.errorLogger.error("encryptFileInvalid: path={}", path);
			throw new MenckitException(Errcode.readFileFailed, "encryptFileInvalid=" + path);
		}

		long length = encryptFile.length();
		long maxBytesLong = Integer.MAX_VALUE;
		// Because length is a long read from the file, this cap rejects oversize files before the
		// header is parsed.
		if (length > maxBytesLong) {
			Loggings.errorLogger.error("encryptFileInvalid: path={}, length={}", path, length);
			throw new MenckitException(Errcode.readFileFailed, "encryptFileLengthLimited=" + length);
		}

		// Only the header is read into memory; SM4FileHelper later reads the data from the whole
		// file, using the offset held in messagePart.
		byte[] part = DataHelper.readPart(encryptFile);
		MessagePart messagePart;
		try {
			messagePart = new MessagePart(part);
		} catch (Exception e) {
			Loggings.errorLogger.error("encryptFileEncodingInvalid: path={}, length={}, part={}", path, length,
					Strings.encodeHex(part), e);
			throw new MenckitException(Errcode.msgDecodeFailed, "encryptFileEncodingInvalid", e);
		}
		ContentInfoPart contentInfoPart = messagePart.contentInfo();
		// Enveloped content is refused; only symmetric SM4 files are handled here.
		if (contentInfoPart.isEnveloped()) {
			Loggings.errorLogger.error("encryptFileEncodingInvalid: path={}, length={}, NOT SM4", path, length);
			throw new MenckitException(Errcode.msgDecodeFailed, "encryptFileEncodingInvalid: NOT SM4");
		}

		int dataLength = messagePart.getDataLength();
		// Header offset plus declared data length must equal the file size exactly; an offset of
		// 200 with a data length of 1024 needs a 1224-byte file, so truncated or appended files
		// fail.
		if (dataLength + messagePart.getDataOffset() != length) {
			throw new MenckitException(Errcode.sm4DecryptFailed, "decryptFileBySM4: fileLengthInvalid==" + length);
		}

		boolean serverRandomJoinin = messagePart.isServerRandomJoinin();
		// If the sender mixed the server random into the key, it is needed here to derive the same
		// key.
		if (serverRandomJoinin && serverRandom == null) {
			Loggings.errorLogger.error("decryptMessageBySM4 failed: serverRandomJoinin=true&serverRandom==null");
			throw new MenckitException(Errcode.dataLengthInvalid);
		}

		File outputFile = new File(outputPath);
		byte[] sm4key = Agreementkey.agreementKey(cacheLRU, sharkPin, clientRandom, serverRandom);
		AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(contentInfoPart.getEciAlgorithm());

		ASN1ObjectIdentifier algorithmOID = Algorithms.checkOID(algorithm.getAlgorithm());
		// The branch follows the stored OID, not this helper's mode; any OID other than sm4GCM is
		// treated as CBC.
		boolean isGCMMode = sm4GCM.equals(algorithmOID);

		byte[] authExp = HashHelper.auth(messagePart.getNonce(), sm4key);
		// A mismatch means these randoms produce a different key from the sender's, so no output
		// is written.
		if (!Arrays.areEqual(authExp, messagePart.getNonceHmac())) {
			Loggings.errorLogger.error("decryptMessageBySM4 failed: authExp={}, authResult={}", Debugger.dump(authExp),
					messagePart.getNonceHmac());
			throw new MenckitException(Errcode.nonceInvalid, "nonceAuthFailed");
		}

		if (isGCMMode) {
			GCMParameters gcm = GCMParameters.getInstance(algorithm.getParameters());
			// getIcvLen holds bytes; multiplying by Byte.SIZE gives back the bit length that
			// encryptFile passed as icvLength.
			int macLength = Byte.SIZE * gcm.getIcvLen();
			SM4FileHelper.decryptByGCM(sm4key, gcm.getNonce(), encryptFile, outputFile, messagePart, macLength,
					null);
		} else {
			// For CBC the parameters are the raw 16-byte IV that encryptFile stored as an octet
			// string.
			byte[] sm4Iv = ASN1OctetString.getInstance(algorithm.getParameters()).getOctets();
			SM4FileHelper.decryptBySM4(sm4key, sm4Iv, encryptFile, outputFile, messagePart);
		}
	}
}
