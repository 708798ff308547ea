/*
 * Recovers the SM4 session key for an incoming message and checks it against the client's nonce
 * authentication. agreementKey either reuses the key held in an existing key handle or has an
 * ISM2Decryptor unwrap the SM2-encrypted key in the KeyTransRecipientInfo. Either way the result
 * is a ServerRandom. Each path ends in the same nonce check, and a mismatch throws nonceInvalid.
 * The helpers build the key tag C1||C3 and the hex key id, and decode the Base64 server random.
 */
package cfca.sadk.menckit.server.impl;

import cfca.sadk.menckit.common.AuthResult;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.HashHelper;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.menckit.server.ISM2Decryptor;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

public final class Agreements {

    /**
     * The handle is tried only when exchange is false and keyHandle is given. Otherwise the key is
     * SM2-decrypted with serverRandomJoinin passed as false. authResult must not be null, because
     * every path reads its nonce.
     */
    public static ServerRandom agreementKey(ISM2Decryptor callback, String keyHandle, String serverRandom,
                                            RecipientInfo recipientInfo, AuthResult authResult, boolean serverRandomJoinin, boolean verifyServerRandom, int encryptMode, int msgVersion, boolean exchange) throws MenckitException {

        ServerRandom ret = null;
        boolean matchAuthResult = false;
        if (!exchange && keyHandle != null) {

            ret = new ServerRandom(keyHandle);
            boolean restoreServerRandom = false;
            // With no serverRandom given, the handle's own random is Base64-encoded so
            // decryptKeyBySM2 can decode it again. The key consistency check below is also
            // switched on.
            if (serverRandom == null) {// serverRandom taken from the key handle
                serverRandom = Strings.encodeBase64(ret.getServerRandom());
                restoreServerRandom = true;
            } else {
                // A caller-supplied random is checked against the handle only when it is both
                // joined into the key and meant to be verified. A mismatch stops here, before any
                // SM2 work.
                restoreServerRandom = serverRandomJoinin && verifyServerRandom && serverRandom != null;
                if (restoreServerRandom) {
                    byte[] serverRandomBytes = decodeServerRandom(serverRandom);
                    if (!ret.matchServerRandom(serverRandomBytes)) {
                        throw new MenckitException(Errcode.serverRandomInvalid,
                                "decryptMessageBySM2 failed: serverRandom not match");
                    }
                }
            }

            byte[] sm4key0 = ret.getSessionKey();
            matchAuthResult = checkAuthResult(authResult, ret.getSessionKey());
            // The handle's key failed the nonce check, so the key is unwrapped again from
            // recipientInfo with exchange forced to false.
            if (!matchAuthResult) {
                // 恢复被加密的密钥
                ret = decryptKeyBySM2(callback, serverRandom, recipientInfo, serverRandomJoinin, encryptMode, msgVersion, false);

                // When the random came from the handle or was verified against it, the new key
                // must agree with the handle's old key (sm4key0) according to checkRandom.
                // Otherwise the message is rejected as serverRandomInvalid.
                if (restoreServerRandom && !ret.checkRandom(sm4key0)) { // 与上次保持一致
                    Loggings.errorLogger.error("decryptMessageBySM2 failed: serverRandom/sm4key not match");
                    throw new MenckitException(Errcode.serverRandomInvalid, "serverRandom/sm4key not match");
                }
                matchAuthResult = checkAuthResult(authResult, ret.getSessionKey());
            } else {
                // The handle's key passed, so no SM2 decryption happens and only the stored key
                // tag is refreshed from this message.
                ret = updateC1C3BySM2(ret, recipientInfo);
            }
        } else {
            ret = decryptKeyBySM2(callback, serverRandom, recipientInfo, false, encryptMode, msgVersion, exchange);
            matchAuthResult = checkAuthResult(authResult, ret.getSessionKey());
        }

        if (!matchAuthResult) {
            Loggings.errorLogger.error("decryptMessageBySM2 failed: nonceAuth not match");
            throw new MenckitException(Errcode.nonceInvalid, "onceAuth not match");
        }

        return ret;
    }

    /**
     * Recomputes the authenticator from the nonce and the candidate key with HashHelper.auth, then
     * compares it byte for byte with the value the client sent.
     */
    private static boolean checkAuthResult(AuthResult authResult, byte[] sm4key) {
        byte[] nonceAuth = HashHelper.auth(authResult.getNonce(), sm4key);
        return Arrays.areEqual(nonceAuth, authResult.getNonceAuth());
    }

    private static ServerRandom decryptKeyBySM2(ISM2Decryptor decryptor, String serverRandomBase64,
                                                RecipientInfo recipientInfo, boolean serverRandomJoinin, int encryptMode, int msgVersion, boolean exchange) throws MenckitException {

        byte[] serverRandom = decodeServerRandom(serverRandomBase64);

        KeyTransRecipientInfo kRecipientInfo = KeyTransRecipientInfo.getInstance(recipientInfo);
        // The whole ASN.1 SM2 ciphertext goes to the decryptor. C1 and C3 are only copied out of
        // it to form the key tag.
        byte[] encryptData = kRecipientInfo.getEncryptedKey().getOctets();
        ASN1SM2Cipher sm2Cipher = ASN1SM2Cipher.getInstance(encryptData);
        byte[] partC3 = partC3(sm2Cipher);
        byte[] partC1 = partC1(sm2Cipher);
        // This is the hex of the subject key identifier, the same form SM2Cert uses as its map
        // key, so the decryptor can find the matching private key.
        String sm2KeyId = buildRecipientId(kRecipientInfo);

        long strTime = System.currentTimeMillis();
        byte[] sm4key = decryptor.decryptBySM2(sm2KeyId, encryptData);
        long runTime = System.currentTimeMillis() - strTime;
        Loggings.systemLoggerx.info("decryptKeyBySM2: successfully runtime={},serverRandom={}", runTime);
        // The tag is 64 bytes of C1 followed by the C3 bytes. updateC1C3BySM2 builds it the same
        // way, so the two can be compared.
        byte[] keyTag = Arrays.concatenate(partC1, partC3);
        return new ServerRandom(keyTag, sm4key, serverRandom, serverRandomJoinin, encryptMode, msgVersion, exchange);
    }

    private static ServerRandom updateC1C3BySM2(ServerRandom ret, RecipientInfo recipientInfo) throws MenckitException {

        KeyTransRecipientInfo kRecipientInfo = KeyTransRecipientInfo.getInstance(recipientInfo);
        byte[] encryptData = kRecipientInfo.getEncryptedKey().getOctets();
        ASN1SM2Cipher sm2Cipher = ASN1SM2Cipher.getInstance(encryptData);
        byte[] partC3 = partC3(sm2Cipher);
        byte[] partC1 = partC1(sm2Cipher);
        byte[] keyTag = Arrays.concatenate(partC1, partC3);
        if (!ret.matchKeyTag(keyTag)) {
            ret.setKeyTag(keyTag);
        }
        return ret;
    }

    /**
     * Only the tagged choice, the subject key identifier, is accepted. An untagged
     * issuer-and-serial identifier is rejected as msgFormatInvalid.
     */
    private static String buildRecipientId(KeyTransRecipientInfo kRecipientInfo) throws MenckitException {

        RecipientIdentifier recipientIdentifier = kRecipientInfo.getRecipientIdentifier();
        if (!recipientIdentifier.isTagged()) {
            Loggings.errorLogger.error("decryptMessageBySM2 failed: NOT SubjectKeyIdentifier");
            throw new MenckitException(Errcode.msgFormatInvalid, "NOT SubjectKeyIdentifier");
        }
        ASN1OctetString asn1 = (ASN1OctetString) recipientIdentifier.getId();
        return Strings.encodeHex(asn1.getOctets());
    }

    private static byte[] partC3(ASN1SM2Cipher sm2Cipher) {
        return sm2Cipher.getHashValue().getOctets();
    }

    /**
     * Each coordinate is written as 32 unsigned bytes, left-padded with zeros, so C1 is 64 bytes.
     * For example, an x that fits in 31 bytes gets one leading zero byte.
     */
    private static byte[] partC1(ASN1SM2Cipher sm2Cipher) {
        byte[] c1X = BigIntegers.asUnsignedByteArray(32, sm2Cipher.getXCoordinate().getPositiveValue());
        byte[] c1Y = BigIntegers.asUnsignedByteArray(32, sm2Cipher.getYCoordinate().getPositiveValue());
        return Arrays.concatenate(c1X, c1Y);
    }

    /**
     * Null passes through as null. Any decoding failure is reported as serverRandomRecoveryFailed,
     * with the cause attached.
     */
    private static byte[] decodeServerRandom(String serverRandomBase64) throws MenckitException {
        try {
            return serverRandomBase64 == null ? null : Strings.decodeBase64(serverRandomBase64);
        } catch (Exception e) {
            Loggings.errorLogger.error("decodeServerRandom failed: serverRandom invlaid");
            throw new MenckitException(Errcode.serverRandomRecoveryFailed, "serverRandomBase64Invalid", e);
        }
    }
}
