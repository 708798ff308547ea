/*
 * Decrypts and encrypts files on disk with SM4 in CBC or GCM mode, following the same header
 * checks and key handling as FastMessageHelper but streaming the payload through SM4FileHelper
 * from an input File to an output File. decryptFile validates the encrypted file's header and
 * total length and recovers the session key via Agreements.agreementKey. It then writes the
 * plaintext to the output path and reports key handles back through the caller's arrays.
 * encryptFile takes the session key, mode, key tag and message version from the ServerRandom for a
 * handle, builds a fresh header, and writes header and ciphertext to the output file.
 */
package cfca.sadk.menckit.server.helper;

import cfca.sadk.menckit.common.AuthResult;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Errcode;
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
import cfca.sadk.menckit.server.ISM2Decryptor;
import cfca.sadk.menckit.server.StreamHelper;
import cfca.sadk.menckit.server.api.PlatformInfo;
import cfca.sadk.menckit.server.impl.Agreements;
import cfca.sadk.menckit.server.impl.ServerRandom;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.GCMParameters;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.system.SecureRandoms;

import java.io.File;
import java.io.IOException;

/**
 * Holds only the verifyServerRandom flag; SMObjectIdentifiers supplies sm4GCM and sm4Encrypt
 * unqualified.
 */
public class FastStreamHelper implements StreamHelper, SMObjectIdentifiers {

    /**
     * Read only by decryptFile, which forwards it to Agreements.agreementKey.
     */
    private boolean verifyServerRandom;

    public FastStreamHelper(boolean verifyServerRandom) {
        this.verifyServerRandom = verifyServerRandom;
    }

    //本地服务：SM2解密
    @Override
    public PlatformInfo decryptFile(String encryptDataPath, String outputDataPath, String[] exchangeKeyHandle,
            String[] encryptionKeyHandle, ISM2Decryptor decryptor) throws MenckitException {

        // exchangeKeyHandle is both input and output: its first element, if any, selects the
        // handle for the agreement and is then overwritten with the handle actually used.
        // encryptionKeyHandle must be a one-element array that receives the session key handle.
        Args.notNull(encryptDataPath, "encryptDataPath");
        Args.notNull(outputDataPath, "outputDataPath");
        Args.notNull(decryptor, "decryptor");

        if (encryptionKeyHandle == null || encryptionKeyHandle.length != 1) {
            throw new MenckitException(Errcode.argumentInvalid, "encryptionKeyHandle=null/length!=1");
        }

        File encryptFile = new File(encryptDataPath);
        String path = encryptFile.getAbsolutePath();

        // Missing paths and directories are both rejected with the same error.
        if (!encryptFile.exists() || !encryptFile.isFile()) {
            Loggings.errorLogger.error("encryptFileInvalid: path={}", path);
            throw new MenckitException(Errcode.readFileFailed, "encryptFileInvalid=" + path);
        }

        if (Loggings.systemLogger.isInfoEnabled()) {
            Loggings.systemLogger.info("encryptFile(length=={}, path={})", encryptFile.length(), path);
        }

        final long length = encryptFile.length();
        // Files longer than Integer.MAX_VALUE bytes are refused before any header is read.
        if (length > Integer.MAX_VALUE) {
            Loggings.errorLogger.error("encryptFileInvalid: path={}, length=", path, length);
            throw new MenckitException(Errcode.readFileFailed, "encryptFileLengthLimited=" + length);
        }

        // Only the header part is read; the payload is streamed later by SM4FileHelper using
        // messagePart.
        final byte[] part = DataHelper.readPart(encryptFile);
        final MessagePart messagePart;
        try {
            messagePart = new MessagePart(part);
        } catch (Exception e) {
            Loggings.errorLogger.error("encryptFileEncodingInvalid: path={}, length={}, part={}", path, length, Strings.encodeHex(part), e);
            throw new MenckitException(Errcode.msgDecodeFailed, "encryptFileEncodingInvalid", e);
        }

        final ContentInfoPart contentInfoPart = messagePart.contentInfo();
        if (!contentInfoPart.isEnveloped()) {
            Loggings.errorLogger.error("encryptFileEncodingInvalid: path={}, length={}, NOT SM2", path, length);
            throw new MenckitException(Errcode.msgDecodeFailed, "encryptFileEncodingInvalid: NOT SM2");
        }

        // Header offset plus declared length must equal the file size, e.g. offset 120 and
        // dataLength 1040 require a file of exactly 1160 bytes.
        int dataLength = messagePart.getDataLength();
        if (dataLength + messagePart.getDataOffset() != length) {
            throw new MenckitException(Errcode.sm4DecryptFailed, "decryptFileBySM2: fileLengthInvalid==" + length);
        }

        final boolean serverRandomJoinin = messagePart.isServerRandomJoinin();
        int msgVersion = messagePart.getMsgVersion();

        File outputFile = new File(outputDataPath);

        PlatformInfo platformInfo = null;
        // The ASN.1 platform info is converted into the API type, copying version and details as
        // strings plus the raw details.
        if(messagePart.getPlatformInfo() != null){
            cfca.sadk.menckit.common.asn1.PlatformInfo platform =
                    cfca.sadk.menckit.common.asn1.PlatformInfo.getInstance(messagePart.getPlatformInfo());
            platformInfo = new PlatformInfo(platform.getStringPlatformVersion(), platform.getStringPlatformDetails(),
                    platform.getPlatformDetails());
        }

        ASN1Set asn1Set = ASN1Set.getInstance(contentInfoPart.getRecipients());
        // Only the first recipient is used; further recipients are ignored.
        RecipientInfo recipientInfo = RecipientInfo.getInstance(asn1Set.getObjectAt(0));
        AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(contentInfoPart.getEciAlgorithm());
        ASN1ObjectIdentifier algorithmOID = Algorithms.checkOID(algorithm.getAlgorithm());
        // After checkOID, anything other than sm4GCM is decrypted as CBC with an octet-string IV.
        boolean isGCMMode = sm4GCM.equals(algorithmOID);
        int encryptMode = isGCMMode ? Constants.MODE_GCM : Constants.MODE_CBC;

        AuthResult authResult = new AuthResult(messagePart.getNonce(), messagePart.getNonceHmac(),
                messagePart.getSourceHmac(), null);

        // With a caller handle, the agreement's serverRandom is taken from the ServerRandom for
        // that handle and Base64-encoded; with no handle both keyHandle and serverRandom stay
        // null.
        String keyHandle = form(exchangeKeyHandle);
        String serverRandom = null;
        if (keyHandle != null) { //确保匹配到非空密钥
            serverRandom = Strings.encodeBase64(new ServerRandom(keyHandle).getServerRandom());
        }

        final ServerRandom srandomWithMode =
                Agreements.agreementKey(decryptor, keyHandle, serverRandom, recipientInfo, authResult, serverRandomJoinin,
                        verifyServerRandom, encryptMode, msgVersion, false);

        byte[] sm4Key = srandomWithMode.getSessionKey();

        if (isGCMMode) {
            GCMParameters gcm = GCMParameters.getInstance(algorithm.getParameters());
            // GCMParameters gives the tag length in bytes, so it is converted to bits, e.g. 16
            // becomes 128.
            int macLength = 8 * gcm.getIcvLen();
            SM4FileHelper.decryptByGCM(sm4Key, gcm.getNonce(), encryptFile, outputFile, messagePart, macLength, null);

        } else {
            byte[] sm4Iv = ASN1OctetString.getInstance(algorithm.getParameters()).getOctets();
            SM4FileHelper.decryptBySM4(sm4Key, sm4Iv, encryptFile, outputFile, messagePart);
        }

        // exchangeKeyHandle[0] is written only for a non-empty array, while encryptionKeyHandle[0]
        // is always written, its length having been checked as 1 at entry.
        if(exchangeKeyHandle != null && exchangeKeyHandle.length != 0){ //本地服务
            exchangeKeyHandle[0] = srandomWithMode.getkeyHandle().getKeyHandle(); //密钥交换句柄
        }
        encryptionKeyHandle[0] = srandomWithMode.getkeyHandle().getKeyTagHandle(); //返回会话密钥句柄
        return platformInfo;
    }

    /**
     * Null or empty arrays give null; otherwise only the first element is used.
     */
    private String form(String[] exchangeKeyHandle) {
        return exchangeKeyHandle != null && exchangeKeyHandle.length != 0 ? exchangeKeyHandle[0] : null;
    }

    //【加密】SM4服务加密
    @Override
    public void encryptFile(String sourceDataPath, String outputDataPath, String encryptionKeyHandle) throws MenckitException {

        // Unlike the in-memory encrypt, no serverRandom is matched here; the handle alone supplies
        // session key, key tag, mode and version.
        Args.notNull(sourceDataPath, "sourceDataPath");
        Args.notNull(outputDataPath, "outputDataPath");
        Args.notNull(encryptionKeyHandle, "encryptionKeyHandle");

        long strTime = System.currentTimeMillis();

        Loggings.systemLogger.info("encryptMessageBySM4: keyHandle={}, sourceDataPath={}, outputDataPath={}", encryptionKeyHandle,
                sourceDataPath, outputDataPath);
        ServerRandom srandom = new ServerRandom(encryptionKeyHandle);

        // Version 0 is refused before the source file is even checked.
        int msgVersion = srandom.getMsgVersion();
        if (msgVersion == 0) {
            throw new MenckitException(Errcode.argumentInvalid, "V1DoNotSupport");
        }

        File sourceFile = new File(sourceDataPath);
        String path = sourceFile.getAbsolutePath();

        if (!sourceFile.exists() || !sourceFile.isFile()) {
            Loggings.errorLogger.error("sourceFileInvalid: path={}", path);
            throw new MenckitException(Errcode.readFileFailed, "sourceFileInvalid=" + path);
        }

        if (Loggings.systemLogger.isInfoEnabled()) {
            Loggings.systemLogger.info("sourceFile(length=={}, path={})", sourceFile.length(), path);
        }

        final long length = sourceFile.length();
        // Sources above this fixed byte limit are rejected before any nonce, IV or header is
        // produced.
        if (length > 2147479551L) {
            Loggings.errorLogger.error("sourceFileInvalid: path={}, length=", path, length);
            throw new MenckitException(Errcode.readFileFailed, "sourceFileLengthLimited=" + length);
        }

        File outputFile = new File(outputDataPath);

        byte[] keyTag = srandom.getKeyTag();
        byte[] sm4key = srandom.getSessionKey();
        int encryptMode = srandom.getEncryptMode();

        byte[] nonce = Nonce.INSTANCE.nonce(msgVersion);
        byte[] nonceAuth = HashHelper.auth(nonce, sm4key);

        int icvLength = Constants.GCM_ICVLENGTH;
        int macLength = icvLength / 8;

        int encryptedLength = 0;
        byte[] sm4Iv;
        AlgorithmIdentifier algorithm;

        if (encryptMode == Constants.MODE_GCM) {
            // GCM output is the source plus the tag, e.g. 100 bytes with macLength 16 give 116;
            // the long sum is then cast to int.
            encryptedLength = (int) (length + macLength);

            sm4Iv = SecureRandoms.getInstance().genBytes(macLength); // GCM
            algorithm = new AlgorithmIdentifier(sm4GCM.getId(), new GCMParameters(sm4Iv, macLength));

        } else {
            // CBC length rounds down to a multiple of 16 and adds one block, e.g. 20 bytes give 32
            // and 32 bytes give 48.
            encryptedLength = (int) (16 + (length >> 4 << 4));

            sm4Iv = SecureRandoms.getInstance().genBytes(16); // CBC
            algorithm = new AlgorithmIdentifier(sm4Encrypt.getId(), new DEROctetString(sm4Iv));
        }

        byte[] algorithmBytes = null;
        try {
            algorithmBytes = algorithm.getEncoded();
        } catch (IOException e) {
            throw new MenckitException(Errcode.argumentInvalid, "algorithmInvalid", e);
        }

        // CBC output carries a source HMAC; GCM relies on its own tag.
        boolean withHmac = encryptMode != Constants.MODE_GCM;

        // Key tag, nonce, nonce HMAC and the encoded algorithm must be set on the header before
        // SM4FileHelper writes the output.
        MessagePart messagePart = new MessagePart(null, srandom.serverRandomJoinin(), false, withHmac, encryptedLength);
        messagePart.setKeyTag(keyTag);
        messagePart.setNonce(nonce);
        messagePart.setNonceHmac(nonceAuth);
        messagePart.contentInfo().setEciAlgorithm(algorithmBytes);

        if (withHmac) {
            SM4FileHelper.encryptBySM4(sm4key, sm4Iv, sourceFile, outputFile, messagePart);
        } else {
            // Unlike FastMessageHelper, this GCM branch leaves the source-HMAC field unset.
            SM4FileHelper.encryptByGCM(sm4key, sm4Iv, sourceFile, outputFile, messagePart, icvLength, null);
        }

        long runTime = System.currentTimeMillis() - strTime;
        if (Loggings.systemLogger.isInfoEnabled()) {
            Loggings.systemLogger
                    .info("encryptMessageBySM4: sucessfully runtime=[all:{}], serverRandom={}, outputResult={}", runTime, srandom,
                            outputDataPath);
        }
    }
}
