/*
 * Builds and opens SM4-encrypted CMS messages. encryptMessage takes an HMAC of the plaintext and
 * encrypts it with a random IV through SM4DataHelper in GCM or CBC mode. It nests the result as
 * ContentInfo, EncryptedData and EncryptedContentInfo, returned DER-encoded in an AuthResult with
 * a nonce and its authenticator. decryptMessage walks the same structure back, checking each
 * content type, and picks the mode from the algorithm OID. For CBC it compares a recomputed HMAC
 * with the one the caller passes. Both sides must use the same msgVersion, which controls the
 * key-tag wrapping and feeds the HMAC.
 */
package cfca.sadk.menckit.common.helper;

import cfca.sadk.menckit.common.AuthResult;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Debugger;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SM4Cipher;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.HashHelper;
import cfca.sadk.menckit.common.util.Nonce;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedData;
import cfca.sadk.org.bouncycastle.asn1.cms.GCMParameters;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.SecureRandoms;

public class SM4EncryptedHelper implements SMObjectIdentifiers {

    private SM4EncryptedHelper() {
    }

    /**
     * keyTag is required only for msgVersion 0, the one version that embeds it; serverRandom is
     * used only in the log line. Any encryptMode other than MODE_GCM takes the CBC branch.
     */
    public static AuthResult encryptMessage(byte[] sm4key, byte[] keyTag, byte[] sourceData, String serverRandom, int encryptMode, int msgVersion) throws Exception {
        Args.notNull(sm4key, "sm4key");
        Args.notNull(sourceData, "sourceData");
        if (msgVersion == 0) {
            Args.notNull(keyTag, "keyTag");
        }

        // The nonce and its authenticator over sm4key go back to the caller in AuthResult; they
        // are not part of the encoded message.
        byte[] nonce = Nonce.INSTANCE.nonce(msgVersion);
        byte[] nonceAuth = HashHelper.auth(nonce, sm4key);

        if (Loggings.systemLoggerx.isInfoEnabled()) {
            Loggings.systemLoggerx.info("encryptMessage: keyTag={}, sessionkey={}", Debugger.dump(keyTag), serverRandom);
        }
        // Taken over the plaintext before encryption; the receiver must recompute it with the same
        // key, mode and version to match.
        byte[] sourceHmac = HashHelper.hmac(sourceData, sm4key, encryptMode, msgVersion);
        byte[] encryptData;
        AlgorithmIdentifier contentEncryptionAlgorithm;
        if (encryptMode == Constants.MODE_GCM) {
            // A new random 12-byte nonce per message. GCMParameters stores the tag length in
            // bytes, hence icvLength / 8, while encryptByGCM takes bits.
            byte[] sm4Iv = SecureRandoms.getInstance().genBytes(12);
            int icvLength = Constants.GCM_ICVLENGTH;
            encryptData = SM4DataHelper.encryptByGCM(sm4key, sm4Iv, sourceData, icvLength, null);
            contentEncryptionAlgorithm = new AlgorithmIdentifier(sm4GCM.getId(), new GCMParameters(sm4Iv, icvLength / 8));
        } else {
            // CBC uses a new random 16-byte IV, one SM4 block, stored as a plain octet string in
            // the algorithm parameters.
            byte[] sm4Iv = SecureRandoms.getInstance().genBytes(16);

            encryptData = SM4DataHelper.encryptBySM4(sm4key, sm4Iv, sourceData);
            contentEncryptionAlgorithm = new AlgorithmIdentifier(sm4Encrypt.getId(), new DEROctetString(sm4Iv));
        }
        // Built for every version, but its encoding replaces the ciphertext only in the branch
        // below.
        SM4Cipher sm4Cipher = new SM4Cipher(keyTag, encryptData);
        // version 0 wraps the ciphertext together with the key tag
        if (msgVersion == 0) {
            encryptData = sm4Cipher.getEncoded();
        }

        // The inner content type is sm2Data and the outer one sm2EncryptedData; decryptMessage
        // rejects any other pair, so the two methods must change together.
        EncryptedContentInfo encInfo = new EncryptedContentInfo(sm2Data.getId(), contentEncryptionAlgorithm, new DEROctetString(encryptData));
        EncryptedData encryptedData = new EncryptedData(encInfo);
        ContentInfo contentInfo = new ContentInfo(sm2EncryptedData.getId(), encryptedData);

        return new AuthResult(nonce, nonceAuth, sourceHmac, contentInfo.getEncoded("DER"));
    }

    /**
     * sourceHmac is the value encryptMessage returned in AuthResult and is checked only on the CBC
     * path. Decoding and structure errors raise msgDecodeFailed or msgFormatInvalid before any
     * decryption starts.
     */
    public static byte[] decryptMessage(byte[] sm4key, byte[] cmsEncryptedData, byte[] sourceHmac, int msgVersion) throws MenckitException, Exception {

        Args.lestLength(16, sm4key, "sm4key");
        Args.notNull(cmsEncryptedData, "cmsEncryptedData");

        ContentInfo contentInfo;
        try {
            // Any parse failure, including input that is not a ContentInfo, is reported as
            // msgDecodeFailed.
            contentInfo = ContentInfo.getInstance(cmsEncryptedData);
        } catch (Exception e) {
            throw new MenckitException(Errcode.msgDecodeFailed, "decryptMessage failed: CMSEnvelopedData failed", e);
        }

        if (!sm2EncryptedData.equals(contentInfo.getContentType())) {
            throw new MenckitException(Errcode.msgFormatInvalid,
                    "decryptMessage failed: contentType not for sm4EncryptedData->" + contentInfo.getContentType());
        }

        EncryptedData encryptedData = EncryptedData.getInstance(contentInfo.getContent());

        EncryptedContentInfo encryptedContentInfo = encryptedData.getEncryptedContentInfo();

        if (!sm2Data.equals(encryptedContentInfo.getContentType())) {
            throw new MenckitException(Errcode.msgFormatInvalid,
                    "decryptMessage failed: contentType not for sm4EncryptedContentInfo->" + encryptedContentInfo.getContentType());
        }

        AlgorithmIdentifier encryptType = encryptedContentInfo.getContentEncryptionAlgorithm();

        // The OID passes through Algorithms.checkOID first. Below, only an exact sm4GCM match
        // selects GCM; any other OID it returns is decrypted as CBC.
        ASN1ObjectIdentifier algorithmOID = Algorithms.checkOID(encryptType.getAlgorithm());

        ASN1Encodable parameters = encryptType.getParameters();
        // Both modes need parameters, the GCM nonce and tag length or the CBC IV, so a missing
        // value is rejected here.
        if (parameters == null) {
            throw new MenckitException(Errcode.msgFormatInvalid, "decryptMessage failed: algorithmParameters ==null");
        }

        if (encryptedContentInfo.getEncryptedContent() == null) {
            throw new MenckitException(Errcode.msgFormatInvalid, "decryptMessage failed: encryptedContent ==null");
        }

        byte[] encryptData = encryptedContentInfo.getEncryptedContent().getOctets();

        byte[] keyTag = null;
        // Version 0 carries an SM4Cipher structure: its ciphertext replaces the octets, and the
        // key tag is kept only for the log line.
        if (msgVersion == 0) {
            SM4Cipher cipher = SM4Cipher.getInstance(encryptData);
            encryptData = cipher.getEncryptDataC4();
            keyTag = cipher.getKeyTag();
        }

        if (Loggings.systemLoggerx.isInfoEnabled()) {
            Loggings.systemLoggerx.info("decryptMessage: keyTag={}", Debugger.dump(keyTag));
        }

        boolean isGCMMode = sm4GCM.equals(algorithmOID);
        int mode = isGCMMode ? Constants.MODE_GCM : Constants.MODE_CBC;
        byte[] decryptData;
        if (isGCMMode) {
            // GCM integrity comes from the tag checked in decryptByGCM, and sourceHmac is not
            // consulted. getIcvLen is in bytes, so 16 becomes a macSize of 128 bits.
            GCMParameters params = GCMParameters.getInstance(parameters);
            decryptData = SM4DataHelper.decryptByGCM(sm4key, params.getNonce(), encryptData, 8 * params.getIcvLen(), null);
        } else {
            byte[] sm4Iv = ASN1OctetString.getInstance(parameters).getOctets();
            decryptData = SM4DataHelper.decryptBySM4(sm4key, sm4Iv, encryptData);
            // Recomputed with MODE_CBC and the caller's msgVersion, as encryptMessage did on its
            // CBC branch; any difference in key, plaintext or version fails with hashNotMatch.
            byte[] sourceHashExp = HashHelper.hmac(decryptData, sm4key, mode, msgVersion);
            boolean hashMatch = Arrays.areEqual(sourceHashExp, sourceHmac);
            if (!hashMatch) {
                throw new MenckitException(Errcode.hashNotMatch, "decryptMessage failed: hash not match");
            }
        }
        return decryptData;
    }

}
