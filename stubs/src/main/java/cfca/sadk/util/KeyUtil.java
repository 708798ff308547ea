package cfca.sadk.util;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Strings;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.lib.crypto.Session;

/**
 * Stand-in for CFCA SADK: the private key of a CFCA {@code .sm2} key file (layout in {@link CertUtil}).
 * z = SM3 KDF(UTF-8 password, 32 bytes); SM4/CBC/PKCS7 with IV = z[0..16], key = z[16..32] opens the scalar.
 */
public final class KeyUtil {

    private KeyUtil() {
    }

    /** @param sm2FileData the file, as Base64 text or as DER */
    public static SM2PrivateKey getPrivateKeyFromSM2(byte[] sm2FileData, String password) throws PKIException {
        ASN1Sequence keyPart = ASN1Sequence.getInstance(CertUtil.sm2File(sm2FileData).getObjectAt(1));
        byte[] encryptedKey = ASN1OctetString.getInstance(keyPart.getObjectAt(2)).getOctets();
        byte[] z = kdf(Strings.toUTF8ByteArray(password));
        Mechanism mechanism = new Mechanism(Mechanism.SM4_CBC, new CBCParam(Arrays.copyOfRange(z, 0, 16)));
        byte[] d = new Session().decrypt(mechanism, new SecretKeySpec(Arrays.copyOfRange(z, 16, 32), "SM4"), encryptedKey);
        if (d.length != 32) {
            throw new PKIException("sm2 file: private key length!=32");
        }
        return new SM2PrivateKey(d);
    }

    /** GM/T 0003 key derivation, one SM3 block: SM3(secret || 00000001) */
    private static byte[] kdf(byte[] secret) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(secret, 0, secret.length);
        sm3.update(new byte[] {0, 0, 0, 1}, 0, 4);
        byte[] z = new byte[32];
        sm3.doFinal(z, 0);
        return z;
    }
}
