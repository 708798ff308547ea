package cfca.sadk.util;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * Stand-in for CFCA SADK: the certificate of a CFCA {@code .sm2} key file.
 * <pre>
 * SEQUENCE { INTEGER 1,
 *            SEQUENCE { OID 1.2.156.10197.6.1.4.2.1, OID 1.2.156.10197.1.104, OCTET STRING encrypted key },
 *            SEQUENCE { OID 1.2.156.10197.6.1.4.2.1, OCTET STRING certificate } }
 * </pre>
 */
public final class CertUtil {

    private CertUtil() {
    }

    /** @param sm2FileData the file, as Base64 text or as DER */
    public static X509Cert getCertFromSM2(byte[] sm2FileData) throws PKIException {
        ASN1Sequence certPart = ASN1Sequence.getInstance(sm2File(sm2FileData).getObjectAt(2));
        return new X509Cert(ASN1OctetString.getInstance(certPart.getObjectAt(1)).getOctets());
    }

    static ASN1Sequence sm2File(byte[] sm2FileData) throws PKIException {
        try {
            byte[] der = sm2FileData[0] == 0x30 ? sm2FileData : org.bouncycastle.util.encoders.Base64.decode(sm2FileData);
            ASN1Sequence file = ASN1Sequence.getInstance(der);
            if (file.size() != 3) {
                throw new IllegalArgumentException("sm2 file: sequence size!=3");
            }
            return file;
        } catch (Exception e) {
            throw new PKIException("sm2 file invalid", e);
        }
    }
}
