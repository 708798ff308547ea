/*
 * Encrypts and decrypts whole in-memory messages with SM4, in CBC or GCM mode, under a session key
 * tied to a key handle. Decryption first parses the message header with MessagePart. It then
 * checks that the message is enveloped and that the declared data length plus offset equals the
 * input length. Next it hands the first recipient and the header's nonce and HMAC values to
 * Agreements.agreementKey to recover the session key, and picks the SM4 mode from the
 * content-encryption algorithm OID. Encryption takes session key, mode, key tag and version from
 * the ServerRandom for a handle, builds a fresh header and lets SM4FastHelper produce the output.
 */
package cfca.sadk.menckit.server.helper;

import cfca.sadk.menckit.common.AuthResult;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.PlatformInfo;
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
import cfca.sadk.menckit.server.DataResult;
import cfca.sadk.menckit.server.ISM2Decryptor;
import cfca.sadk.menckit.server.MessageHelper;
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

import java.io.IOException;

/**
 * Holds only the verifyServerRandom flag; implementing SMObjectIdentifiers is what lets sm4GCM and
 * sm4Encrypt be used unqualified below.
 */
public class FastMessageHelper implements MessageHelper, SMObjectIdentifiers {

    /**
     * Only decrypt reads this, passing it straight to Agreements.agreementKey; encrypt always
     * matches the serverRandom regardless of it.
     */
    private boolean verifyServerRandom;

    public FastMessageHelper(boolean verifyServerRandom) {
        this.verifyServerRandom = verifyServerRandom;
    }

    /**
     * Only callback and encryptData are checked for null, so keyHandle and serverRandom may be
     * null here; both are forwarded to the key agreement, and the handle reported in the result
     * comes from the agreement's ServerRandom rather than from keyHandle.
     */
    @Override
    public DataResult decrypt(String keyHandle, ISM2Decryptor callback, String serverRandom, byte[] encryptData) throws MenckitException {

        Args.notNull(callback, "callback");
        Args.notNull(encryptData, "encryptData");

        long strTime = System.currentTimeMillis();
        final int datLength = encryptData.length;

        Loggings.systemLogger.info("decryptBySM4: serverRandom={}, keyHandle={}, encryptLength={}",
                serverRandom, keyHandle, encryptData.length);
        if(datLength > Integer.MAX_VALUE){
            Loggings.errorLogger.error("decryptBySM4: invalidLength=", datLength);
            throw new MenckitException(Errcode.readFileFailed, "encryptLengthLimited=" + datLength);
        }
        // Only the leading header part is parsed here; the whole encryptData is later given to
        // SM4FastHelper together with messagePart, which records where the ciphertext lies.
        final byte[] part = DataHelper.readPart(encryptData);
        final MessagePart messagePart;
        try {
            messagePart = new MessagePart(part);
        } catch (Exception e) {
            Loggings.errorLogger.error("decryptBySM4: encodingInvalid(length={}, part={})", datLength, Strings.encodeHex(part), e);
            throw new MenckitException(Errcode.msgDecodeFailed, "encodingInvalid", e);
        }
        final ContentInfoPart contentInfoPart = messagePart.contentInfo();
        if (!contentInfoPart.isEnveloped()) {
            Loggings.errorLogger.error("decryptBySM4: encodingInvalid(length={})NOT SM2", datLength);
            throw new MenckitException(Errcode.msgDecodeFailed, "encodingInvalid: NOT SM2");
        }

        // The header declares the ciphertext length and where it starts, e.g. offset 120 and data
        // length 1040 accept only an input of exactly 1160 bytes, so truncated or extended input
        // fails before any key work.
        final int dataLength = messagePart.getDataLength();
        int expLength = dataLength + messagePart.getDataOffset();
        if (expLength != datLength) {
            throw new MenckitException(Errcode.sm4DecryptFailed,
                    String.format("decryptBySM4: lengthInvalid(expLength=%s,datLength=%s)", expLength, datLength));
        }

        final boolean serverRandomJoinin = messagePart.isServerRandomJoinin();
        int msgVersion = messagePart.getMsgVersion();

        // Platform info is optional in the header; when absent the DataResult carries null.
        PlatformInfo platformInfo = null;
        if(messagePart.getPlatformInfo() != null){
            platformInfo = PlatformInfo.getInstance(messagePart.getPlatformInfo());
        }

        ASN1Set asn1Set = ASN1Set.getInstance(contentInfoPart.getRecipients());
        // Only the first recipient of the set is used; any further recipients are ignored.
        RecipientInfo recipientInfo = RecipientInfo.getInstance(asn1Set.getObjectAt(0));
        AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(contentInfoPart.getEciAlgorithm());
        // Once checkOID returns, any OID other than sm4GCM is handled as CBC, with its parameters
        // read as an octet-string IV.
        ASN1ObjectIdentifier algorithmOID = Algorithms.checkOID(algorithm.getAlgorithm());
        boolean isGCMMode = sm4GCM.equals(algorithmOID);
        int encryptMode = isGCMMode ? Constants.MODE_GCM : Constants.MODE_CBC;

        AuthResult authResult = new AuthResult(messagePart.getNonce(), messagePart.getNonceHmac(),
                messagePart.getSourceHmac(), null);

        // The mode derived from the OID and the header's version and join-in flag are passed
        // along, so the agreement works with the same mode the payload is then decrypted with.
        final ServerRandom srandomWithMode =
                Agreements.agreementKey(callback, keyHandle, serverRandom, recipientInfo, authResult, serverRandomJoinin,
                        verifyServerRandom, encryptMode, msgVersion, false);

        byte[] sm4Key = srandomWithMode.getSessionKey();

        byte[] decryptData = null;

        if (isGCMMode) {
            GCMParameters gcm = GCMParameters.getInstance(algorithm.getParameters());
            // GCMParameters keeps the tag length in bytes, so it is multiplied by 8 before
            // decryptByGCM, e.g. an icvLen of 16 gives 128.
            int macLength = 8 * gcm.getIcvLen();
            decryptData = SM4FastHelper.decryptByGCM(sm4Key, gcm.getNonce(), encryptData, messagePart, macLength, null);
        } else {
            byte[] sm4Iv = ASN1OctetString.getInstance(algorithm.getParameters()).getOctets();
            decryptData = SM4FastHelper.decryptBySM4(sm4Key, sm4Iv, encryptData, messagePart);
        }

        long runTime = System.currentTimeMillis() - strTime;
        if (Loggings.systemLogger.isInfoEnabled()) {
            Loggings.systemLogger.info("decryptBySM4: sucessfully runtime={}, decryptLength={}, outputLength={}",
                    runTime, encryptData.length, decryptData.length);
        }
        return new DataResult(decryptData, srandomWithMode.getkeyHandle(), platformInfo);
    }

    /**
     * Unlike decrypt, serverRandom here must match the one held for keyHandle, and the mode comes
     * from the handle rather than from any message.
     */
    @Override
    public byte[] encrypt(String keyHandle, String serverRandom, byte[] sourceData) throws MenckitException {

        Args.notNull(keyHandle, "keyHandle");
        Args.notNull(sourceData, "sourceData");

        long strTime = System.currentTimeMillis();
        final int length = sourceData.length;

        Loggings.systemLogger.info("encryptBySM2: serverRandom={}, keyHandle={}, sourceLength={}",
                serverRandom, keyHandle, sourceData.length);
        // A ServerRandom is rebuilt from the handle and compared with the caller's value; on
        // mismatch clear() is called on it before the exception is thrown.
        ServerRandom srandom = new ServerRandom(keyHandle);
        if (!srandom.matchServerRandom(serverRandom)) {
            srandom.clear();
            Loggings.errorLogger.error("encryptBySM2Failed: serverRandom not match->keyHandle={}, serverRandom={}",
                    keyHandle, serverRandom);
            throw new MenckitException(Errcode.serverRandomInvalid, "serverRandom not match");
        }

        int msgVersion = srandom.getMsgVersion();
        if (msgVersion == 0) {
            throw new MenckitException(Errcode.argumentInvalid, "V1DoNotSupport");
        }

        // Sources above this fixed byte limit are rejected before any nonce, IV or header is
        // produced.
        if (length > 2147479551L){
            Loggings.errorLogger.error("sourceLengthInvalid: length=", length);
            throw new MenckitException(Errcode.readFileFailed, "sourceLengthLimited=" + length);
        }

        byte[] keyTag = srandom.getKeyTag();
        byte[] sm4key = srandom.getSessionKey();
        int encryptMode = srandom.getEncryptMode();

        // A fresh nonce in the format of the handle's msgVersion is authenticated with the session
        // key, and both values go into the header.
        byte[] nonce = Nonce.INSTANCE.nonce(msgVersion);
        byte[] nonceAuth = HashHelper.auth(nonce, sm4key);

        // icvLength is the tag length in bits and macLength the same length in bytes; the byte
        // value also sets the GCM nonce length and is stored in GCMParameters.
        int icvLength = Constants.GCM_ICVLENGTH;
        int macLength = icvLength / 8;

        int encryptedLength = 0;
        byte[] sm4Iv;
        AlgorithmIdentifier algorithm;
        if (encryptMode == Constants.MODE_GCM) {
            // GCM output is the source plus the tag, e.g. 100 bytes with macLength 16 give 116.
            encryptedLength = length + macLength;
            sm4Iv = SecureRandoms.getInstance().genBytes(macLength);
            algorithm = new AlgorithmIdentifier(sm4GCM.getId(), new GCMParameters(sm4Iv, macLength));
        } else {
            // CBC length rounds down to a multiple of 16 and adds one block: 20 bytes give 16 + 16
            // = 32, and 32 bytes give 16 + 32 = 48, so an exact multiple still grows by a full
            // block.
            encryptedLength = 16 + (length >> 4 << 4);
            sm4Iv = SecureRandoms.getInstance().genBytes(16);
            algorithm = new AlgorithmIdentifier(sm4Encrypt.getId(), new DEROctetString(sm4Iv));
        }

        byte[] algorithmBytes = null;
        try {
            algorithmBytes = algorithm.getEncoded();
        } catch (IOException e) {
            throw new MenckitException(Errcode.argumentInvalid, "algorithmInvalid", e);
        }

        // CBC messages are marked as carrying a source HMAC; GCM has its own authentication tag
        // and is marked without one.
        boolean withHmac = encryptMode != Constants.MODE_GCM;

        // The header records encryptedLength and the handle's join-in flag; key tag, nonce, nonce
        // HMAC and the encoded algorithm must all be set on it before it is handed to
        // SM4FastHelper.
        MessagePart messagePart = new MessagePart(null, srandom.serverRandomJoinin(), false, withHmac, encryptedLength);
        messagePart.setKeyTag(keyTag);
        messagePart.setNonce(nonce);
        messagePart.setNonceHmac(nonceAuth);
        messagePart.contentInfo().setEciAlgorithm(algorithmBytes);

        byte[] encryptData = null;

        if (withHmac) {
            encryptData = SM4FastHelper.encryptBySM4(sm4key, sm4Iv, sourceData, messagePart);
        } else {
            // The GCM branch fills the source-HMAC field with 32 zero bytes instead of a computed
            // HMAC.
            messagePart.setSourceHmac(new byte[32]);
            encryptData = SM4FastHelper.encryptByGCM(sm4key, sm4Iv, sourceData, messagePart, icvLength, null);
        }

        long runTime = System.currentTimeMillis() - strTime;
        if (Loggings.systemLogger.isInfoEnabled()) {
            Loggings.systemLogger.info("encryptBySM2: sucessfully runtime={}, encryptLength={}, outputLength={}",
                    runTime, sourceData.length, encryptData.length);
        }
        return encryptData;
    }

}
