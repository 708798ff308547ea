/*
 * Holds one SM2 decryption certificate together with its private key, which is kept only in
 * encrypted form. The constructor parses both from the same SM2 file text and checks the issuer.
 * It takes the hex subject key identifier as the key id. It then encrypts the private scalar under
 * a password made of a per-instance random prefix plus the caller's share key. decryptBySM2
 * recovers the scalar with that same share key, runs SM2Crypto and then clears the scalar.
 */
package cfca.sadk.menckit.server.impl;

import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.DataHelper;
import cfca.sadk.menckit.common.util.JVMArgs;
import cfca.sadk.menckit.common.util.Passwords;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sadk.system.SecureRandoms;
import cfca.sadk.util.CertUtil;
import cfca.sadk.util.KeyUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.util.Date;

public final class SM2Cert {
    private final String hardcode;
    private String sm2KeyId;
    private String certSN;
    private final byte[] seckey;
    private X509Cert cert;

    public SM2Cert(String shareKey, String sm2FileData, String sm2FilePass) throws MenckitException {
        Args.notNull(shareKey, "shareKey");
        Args.notNull(sm2FileData, "sm2FileData");
        Args.notNull(sm2FilePass, "sm2FilePass");
        X509Cert sm2cer;
        try {
            sm2cer = CertUtil.getCertFromSM2(Strings.toUTF8ByteArray(sm2FileData));
        } catch (Exception e) {
            throw new MenckitException(Errcode.certInvalid, "GetCertFromSM2 failed", e);
        }

        // Certificates that fail the issuer check made through JVMArgs are refused as certLimited
        // before the private key is read.
        if (!JVMArgs.INSTACE.checkCFCAIdent(new cfca.sadk.menckit.client.SM2Cert(sm2cer.getEncoding()))) {
            throw new MenckitException(Errcode.certLimited, "CERT NOT FROM CFCA CA:" + sm2cer.getIssuer());
        }

        certSN = sm2cer.getStringSerialNumber();
        // Must be set before buildSeckeyFrom, which uses it as the first part of the password.
        // recoverKey must later use the same value.
        hardcode = Strings.encodeBase64(SecureRandoms.getInstance().genBytesWithoutZero(24));
        sm2KeyId = buildKeyIdentifier(sm2cer, sm2FileData);
        seckey = buildSeckeyFrom(sm2FileData, sm2FilePass, hardcode, shareKey);
        cert = sm2cer;
    }

    /**
     * shareKey must equal the one given to the constructor. Otherwise decryption fails and is
     * reported as sm2KeyDecodedFailed.
     */
    public byte[] recoverKey(String shareKey) throws MenckitException {
        Args.notNull(shareKey, "shareKey");
        try {
            return Passwords.INSTACEN.decryptMessage(hardcode + shareKey, seckey);
        } catch (Exception e) {
            throw new MenckitException(Errcode.sm2KeyDecodedFailed, "recoverKey failed", e);
        }
    }

    public byte[] decryptBySM2(String shareKey, byte[] encryptData) throws MenckitException {
        Args.notNull(shareKey, "shareKey");
        Args.notNull(encryptData, "encryptData");
        // The recovered scalar lives only for this call and goes to DataHelper.clear whether or
        // not decryption succeeds. A new SM2Crypto is made each time because it keeps
        // per-decryption state in fields.
        byte[] userD = recoverKey(shareKey);
        try {
            SM2Crypto decrypt = new SM2Crypto();
            return decrypt.decrypt(userD, encryptData);
        } catch (Exception e) {
            throw new MenckitException(Errcode.sm2DecryptFailed, "SM2Decrypt failed", e);
        } finally {
            DataHelper.clear(userD);
        }
    }

    /**
     * A certificate without a subject key identifier cannot be matched to a message's recipient
     * id, so it is rejected as certInvalid.
     */
    private static String buildKeyIdentifier(X509Cert sm2cer, String sm2FileData) throws MenckitException {
        SubjectKeyIdentifier id;
        try {
            id = sm2cer.getSubjectKeyIdentifier();
        } catch (Exception e) {
            throw new MenckitException(Errcode.certInvalid, "GetSubjectKeyIdentifier failed", e);
        }
        if (id == null) {
            throw new MenckitException(Errcode.certInvalid, "GetSubjectKeyIdentifier==null");
        }
        return Strings.encodeHex(id.getKeyIdentifier());
    }

    private static byte[] buildSeckeyFrom(String sm2FileData, String sm2FilePass, String hardcode, String shareKey) throws MenckitException {

        try {
            // sm2FilePass is first passed through restorePassword before it opens the private key
            // in the SM2 file.
            String password = Passwords.INSTACEN.restorePassword(sm2FilePass, "sm2FilePass");
            SM2PrivateKey sm2key = KeyUtil.getPrivateKeyFromSM2(Strings.toUTF8ByteArray(sm2FileData), password);
            return Passwords.INSTACEN.encryptMessage(hardcode + shareKey, sm2key.getDByBytes());
        } catch (Exception e) {
            throw new MenckitException(Errcode.sm2KeyEncodedFailed, "buildSeckeyFrom failed", e);
        }
    }

    /**
     * Outside the validity dates this only logs an error with the detail string. It does not
     * throw, so the caller goes on to use the key.
     */
    public void validate() {
        Date nowTime = new Date();
        // 超期证书检查
        // 失效证书检查
        if (nowTime.before(cert.getNotBefore()) || nowTime.after(cert.getNotAfter())) {
            Loggings.runtimeLogger.error("certDateInvalid: {}", this.detail());
        }
    }

    public String getSm2KeyId() {
        return sm2KeyId;
    }

    public void setSm2KeyId(String sm2KeyId) {
        this.sm2KeyId = sm2KeyId;
    }

    public String getCertSN() {
        return certSN;
    }

    public void setCertSN(String certSN) {
        this.certSN = certSN;
    }

    @Override
    public String toString() {
        return String.format("SM2Cert[id=%s, sn=%s]", sm2KeyId, certSN);
    }

    String detail = null;

    /**
     * The string is built on the first call and reused afterwards.
     */
    public String detail() {
        if (this.detail == null) {
            this.detail = String.format("SM2Cert[id=%s, sn=%s; dn=%s; ca=%s; validate=%tF&%tF]", //
                    sm2KeyId, cert.getStringSerialNumber(), cert.getSubject(), cert.getIssuer(), //
                    cert.getNotBefore(), cert.getNotAfter());
        }
        return detail;
    }

}
