package cfca.sadk.lib.crypto;

import java.security.Key;
import java.security.SecureRandom;

import org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import org.bouncycastle.util.Arrays;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;

/**
 * Stand-in for CFCA SADK: a crypto session doing SM2 public key encryption and SM4/CBC/PKCS7 through BouncyCastle.
 */
public class Session {

    private final SecureRandom random = new SecureRandom();

    /**
     * SM2 with an {@link SM2PublicKey} gives the DER {@link ASN1SM2Cipher}; SM4_CBC with a secret key and a
     * {@link CBCParam} gives the padded ciphertext.
     */
    public byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
        try {
            if (Mechanism.SM2.equals(mechanism.getMechanismType())) {
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                ECPublicKeyParameters pub =
                        new ECPublicKeyParameters(((SM2PublicKey) key).getPoint(), SM2Params.sm2DomainParameters);
                engine.init(true, new ParametersWithRandom(pub, random));
                byte[] raw = engine.processBlock(data, 0, data.length); // 04 || x || y || C3 || C2
                return new ASN1SM2Cipher(new java.math.BigInteger(1, Arrays.copyOfRange(raw, 1, 33)),
                        new java.math.BigInteger(1, Arrays.copyOfRange(raw, 33, 65)),
                        Arrays.copyOfRange(raw, 65, 97), Arrays.copyOfRange(raw, 97, raw.length)).getEncoded();
            }
            return sm4(mechanism, key, data, true);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("encrypt failed: " + mechanism.getMechanismType(), e);
        }
    }

    /** SM4_CBC only */
    public byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
        return sm4(mechanism, key, data, false);
    }

    private byte[] sm4(Mechanism mechanism, Key key, byte[] data, boolean forEncryption) throws PKIException {
        if (!Mechanism.SM4_CBC.equals(mechanism.getMechanismType())) {
            throw new PKIException("mechanism unsupported: " + mechanism.getMechanismType());
        }
        PaddedBufferedBlockCipher cipher =
                new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key.getEncoded()),
                ((CBCParam) mechanism.getParam()).getIv()));
        byte[] output = new byte[cipher.getOutputSize(data.length)];
        try {
            int length = cipher.processBytes(data, 0, data.length, output, 0);
            length += cipher.doFinal(output, length);
            return Arrays.copyOf(output, length);
        } catch (CryptoException | RuntimeException e) {
            throw new PKIException("SM4 " + (forEncryption ? "encrypt" : "decrypt") + " failed", e);
        }
    }
}
