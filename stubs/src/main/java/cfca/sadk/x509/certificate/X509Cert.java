package cfca.sadk.x509.certificate;

import java.util.Date;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.util.encoders.Hex;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;

/**
 * Stand-in for CFCA SADK: an X.509 certificate with an SM2 public key, read through BouncyCastle.
 */
public class X509Cert {

    private final byte[] encoding;
    private final Certificate cert;

    public X509Cert(byte[] der) throws PKIException {
        try {
            this.cert = Certificate.getInstance(der);
            this.encoding = cert.getEncoded("DER");
        } catch (Exception e) {
            throw new PKIException("X509Cert: certificate invalid", e);
        }
    }

    public byte[] getEncoded() {
        return encoding.clone();
    }

    public byte[] getEncoding() {
        return encoding.clone();
    }

    public Date getNotBefore() {
        return cert.getStartDate().getDate();
    }

    public Date getNotAfter() {
        return cert.getEndDate().getDate();
    }

    public String getIssuer() {
        return cert.getIssuer().toString();
    }

    public String getSubject() {
        return cert.getSubject().toString();
    }

    public String getStringSerialNumber() {
        return Hex.toHexString(cert.getSerialNumber().getValue().toByteArray());
    }

    /** the certificate's subject key identifier, null without the extension */
    public SubjectKeyIdentifier getSubjectKeyIdentifier() {
        Extensions extensions = cert.getTBSCertificate().getExtensions();
        return extensions == null ? null : SubjectKeyIdentifier.fromExtensions(extensions);
    }

    public SM2PublicKey getPublicKey() throws PKIException {
        try {
            return new SM2PublicKey(cert.getSubjectPublicKeyInfo().getPublicKeyData().getOctets());
        } catch (Exception e) {
            throw new PKIException("X509Cert: public key invalid", e);
        }
    }
}
