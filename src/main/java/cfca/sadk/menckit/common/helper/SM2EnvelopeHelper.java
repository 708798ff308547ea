/*
 * Builds and opens SM2 enveloped messages. The payload is SM4-encrypted in CBC or GCM mode, the
 * SM2-encrypted client random travels as the encrypted key of a single key-transport recipient,
 * and everything is wrapped in a ContentInfo of type sm2EnvelopedData. Encryption recovers the SM4
 * key with a PIN, computes the nonce, nonce authenticator and source HMAC, then encrypts and
 * wraps. Decryption unwraps, checks the algorithm, gets the session key by key agreement over the
 * first recipient, decrypts, and in CBC mode compares a recomputed HMAC with the supplied one.
 */
package cfca.sadk.menckit.common.helper;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.menckit.client.impl.ClientRandom;
import cfca.sadk.menckit.common.AuthResult;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Debugger;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.bean.SM2Result;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.HashHelper;
import cfca.sadk.menckit.common.util.Nonce;
import cfca.sadk.menckit.common.util.SessionLibs;
import cfca.sadk.menckit.server.ISM2Decryptor;
import cfca.sadk.menckit.server.impl.Agreements;
import cfca.sadk.menckit.server.impl.ServerRandom;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.BEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.GCMParameters;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.SecureRandoms;

public class SM2EnvelopeHelper implements SMObjectIdentifiers {

    private SM2EnvelopeHelper() {
    }

    /**
     * Returns the agreed server random with its mode together with the plaintext; sourceHmac is
     * the expected value for CBC and is not checked for GCM.
     */
    public static SM2Result decryptMessageBySM2(ISM2Decryptor callback,
                                                final String keyHandle, final String serverRandom, AuthResult authResult,
                                                byte[] sourceHmac, boolean serverRandomJoinin, boolean verifyServerRandom, final int msgVersion, boolean exchange)
            throws MenckitException {

        Args.notNull(callback, "callback");
        Args.notNull(authResult, "authResult");
        Args.notNull(authResult.getNonce(), "authResult->nonce");
        Args.notNull(authResult.getNonceAuth(), "authResult->nonceAuth");
        Args.notNull(authResult.getEncryptData(), "authResult->encryptData");
        if (callback == null) {
            throw new IllegalStateException("callback==null");
        }

        ContentInfo info = null;
        try {
            // Any parse failure is reported as msgDecodeFailed with the cause kept.
            info = ContentInfo.getInstance(authResult.getEncryptData());
        } catch (Exception e) {
            Loggings.errorLogger.error("decryptMessageBySM2 failed: CMSEnvelopedData failed");
            throw new MenckitException(Errcode.msgDecodeFailed, "decryptMessageBySM2", e);
        }

        //====
        if (!sm2EnvelopedData.equals(info.getContentType())) {
            Loggings.errorLogger.error("decryptMessageBySM2 failed: encryptType not for sm2EnvelopedData->" + info.getContentType());
            throw new MenckitException(Errcode.msgFormatInvalid, "encryptType not for sm2EnvelopedData");
        }

        //====
        EnvelopedData envelopedData = EnvelopedData.getInstance(info.getContent());

        AlgorithmIdentifier encryptType = envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm();
        // Only the first recipient is used; any further recipients are ignored.
        RecipientInfo recipientInfo = RecipientInfo.getInstance(envelopedData.getRecipientInfos().getObjectAt(0));

        //encrypted-type.
        ASN1ObjectIdentifier algorithmOID = Algorithms.checkOID(encryptType.getAlgorithm());
        boolean isGCMMode = sm4GCM.equals(algorithmOID);
        // sm4Encrypt and sm4CBC both select CBC; only sm4GCM selects GCM.
        int encryptMode = isGCMMode ? Constants.MODE_GCM : Constants.MODE_CBC;

        //return session-key.
        ServerRandom srandomWithMode = Agreements.agreementKey(callback, keyHandle, serverRandom, recipientInfo,
                authResult, serverRandomJoinin, verifyServerRandom,
                encryptMode, msgVersion, exchange
        );

        byte[] sm4Key = srandomWithMode.getSessionKey();

        //=== decrypt ===
        byte[] sm4EncryptData = envelopedData.getEncryptedContentInfo().getEncryptedContent().getOctets();
        byte[] decryptData;
        if (isGCMMode) {
            GCMParameters gcm = GCMParameters.getInstance(encryptType.getParameters());
            // The GCM parameters store the tag length in bytes, so it is multiplied by 8 to get
            // bits; for example, 16 becomes 128.
            decryptData = SM4DataHelper.decryptByGCM(sm4Key, gcm.getNonce(), sm4EncryptData, 8 * gcm.getIcvLen(), null);
        } else {
            // In CBC mode the parameters are the IV as an OCTET STRING, as encryptMessageBySM2
            // writes it.
            byte[] sm4Iv = ASN1OctetString.getInstance(encryptType.getParameters()).getOctets();
            decryptData = SM4DataHelper.decryptBySM4(sm4Key, sm4Iv, sm4EncryptData);
        }

        //=== sourceHmac check (CBC only) ===
        if (!isGCMMode) {
            byte[] sourceHmacAct = HashHelper.hmac(decryptData, sm4Key, encryptMode, msgVersion);
            // A null sourceHmac never equals a non-null computed HMAC, so a CBC message without
            // one fails here.
            if (!Arrays.areEqual(sourceHmacAct, sourceHmac)) {
                Loggings.errorLogger.error("decryptMessageBySM2 failed: sourceHmacAct not match->sourceHmacAct={}, encryptData={}",
                        Debugger.dump(sourceHmacAct), Debugger.dump(authResult.getEncryptData()));
                throw new MenckitException(Errcode.hashNotMatch, "sourceHmacAct not match");
            }
        }

        return new SM2Result(srandomWithMode, decryptData);
    }

    public static AuthResult encryptMessageBySM2(String sharkPin, ClientRandom cRandom, RecipientIdentifier recipientIdentifier,
                                                 byte[] sourceData, int encryptModel, final int msgVersion) throws Exception {
        // Delegates to the full form with null client and server random strings.
        return encryptMessageBySM2(sharkPin, cRandom, null, null, recipientIdentifier, sourceData, encryptModel, msgVersion);
    }

    /**
     * The returned AuthResult carries the DER ContentInfo as its encrypt data rather than the raw
     * SM4 ciphertext; its nonce, nonceAuth and sourceHmac come from encryptBySM4.
     */
    public static AuthResult encryptMessageBySM2(String sharkPin, ClientRandom cRandom, String clientRandom, String serverRandom, RecipientIdentifier recipientIdentifier,
                                                 byte[] sourceData, int encryptModel, final int msgVersion) throws Exception {
        Args.notNull(sharkPin, "sharkPin");
        Args.notNull(cRandom, "clientRandom");
        Args.notNull(recipientIdentifier, "recipientIdentifier");
        Args.notNull(sourceData, "sourceData");

        // === sm2Encrypt ===
        final byte[] sm2EncryptData = cRandom.getClientRandomSM2Cipher();

        // === sm4Encrypt ===
        byte[] sm4Iv;
        AlgorithmIdentifier algId;
        if (encryptModel == Constants.MODE_GCM) {
            // GCM uses a 12-byte nonce and stores the tag length in bytes, while GCM_ICVLENGTH is
            // in bits, as its direct use in encryptByGCM shows.
            sm4Iv = SecureRandoms.getInstance().genBytes(12);
            algId = new AlgorithmIdentifier(sm4GCM.getId(), new GCMParameters(sm4Iv, Constants.GCM_ICVLENGTH / 8));
        } else {
            // Any mode other than GCM uses CBC, with a 16-byte IV stored as an OCTET STRING under
            // sm4Encrypt.
            sm4Iv = SecureRandoms.getInstance().genBytes(16);
            algId = new AlgorithmIdentifier(sm4Encrypt.getId(), new DEROctetString(sm4Iv));
        }

        AuthResult authResult = encryptBySM4(sharkPin, cRandom, clientRandom,
                serverRandom, sm4Iv, sourceData, encryptModel, msgVersion);

        final Session session = SessionLibs.INSTACE.session();

        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        recipientInfos.add(buildRecipientInfo(recipientIdentifier, sm2EncryptData, session));

        // Wraps the raw ciphertext, which is replaced in authResult at the end.
        ASN1OctetString encryptedOctet = new BEROctetString(authResult.getEncryptData());

        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(sm2Data.getId(), algId, encryptedOctet);

        EnvelopedData envData = new EnvelopedData(null, new DERSet(recipientInfos), encryptedContentInfo,
                ASN1Set.getInstance(null));

        ContentInfo contentInfo = new ContentInfo(sm2EnvelopedData.getId(), envData);

        // Replaces the ciphertext with the full DER encoding that decryptMessageBySM2 parses.
        authResult.setEncryptData(contentInfo.getEncoded("DER"));
        return authResult;
    }

    private static RecipientInfo buildRecipientInfo(RecipientIdentifier recipientIdentifier,
                                                    byte[] encryptedKey, Session session) throws MenckitException {
        try {
            // SM2 key encryption is identified with NULL parameters.
            AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(sm2Encrypt.getId(), DERNull.INSTANCE);

            ASN1OctetString encKey = new DEROctetString(encryptedKey);

            KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(recipientIdentifier, keyEncAlg, encKey);
            return new RecipientInfo(ktr);

        } catch (Exception e) {
            // Any failure while building the recipient is reported as msgEncodeFailed.
            throw new MenckitException(Errcode.msgEncodeFailed, "buildRecipientInfo failed", e);
        }
    }

    /**
     * Returns the nonce, nonceAuth, source HMAC and ciphertext; the ciphertext is still unwrapped
     * at this point.
     */
    private static AuthResult encryptBySM4(String sharkPin, ClientRandom cRandom, String clientRandom, String serverRandom,
                                           byte[] sm4Iv, byte[] sourceData, int encryptModel, int msgVersion) throws Exception {
        // === session-key ===
        final byte[] sm4key = cRandom.recoverKey(sharkPin);

        // === source-nonce ===
        byte[] nonce = Nonce.INSTANCE.nonce(msgVersion);

        // === nonceAuth ===
        byte[] nonceAuth = HashHelper.auth(nonce, sm4key);

        // keyTag is read only for this log line, and only when info logging is on.
        if (Loggings.systemLoggerx.isInfoEnabled()) {
            byte[] keyTag = cRandom.getKeyTag();
            Loggings.systemLoggerx.info("encryptMessage: keyTag={}", Debugger.dump(keyTag));
        }

        //=== SourceHmac ====
        // computed over the plain sourceData, before sm4 padding
        byte[] sourceHmac = HashHelper.hmac(sourceData, sm4key, encryptModel, msgVersion);

        // === sm4Encrypt ===
        byte[] encryptData;
        if (encryptModel == Constants.MODE_GCM) {
            // Gets the tag length in bits directly, which matches the byte count stored in the GCM
            // parameters.
            encryptData = SM4DataHelper.encryptByGCM(sm4key, sm4Iv, sourceData, Constants.GCM_ICVLENGTH, null);
        } else {
            encryptData = SM4DataHelper.encryptBySM4(sm4key, sm4Iv, sourceData);
        }

        return new AuthResult(nonce, nonceAuth, sourceHmac, encryptData);
    }
}
