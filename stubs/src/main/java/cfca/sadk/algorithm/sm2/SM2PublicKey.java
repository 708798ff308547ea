package cfca.sadk.algorithm.sm2;

import java.security.PublicKey;

import org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;

/**
 * Stand-in for CFCA SADK: an SM2 public key, a point on sm2p256v1.
 */
public class SM2PublicKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    private final byte[] encoding;
    private transient ECPoint point;

    /**
     * @param keyBytes the point, x||y (64 bytes) or 04||x||y (65 bytes)
     */
    public SM2PublicKey(byte[] keyBytes) {
        if (keyBytes == null || (keyBytes.length != 64 && keyBytes.length != 65)) {
            throw new IllegalArgumentException("SM2PublicKey: length!=64/65");
        }
        this.encoding = keyBytes.length == 65 ? keyBytes.clone() : Arrays.prepend(keyBytes, (byte) 0x04);
        this.point = SM2Params.sm2Curve.getCurve().decodePoint(this.encoding);
        if (!this.point.isValid()) {
            throw new IllegalArgumentException("SM2PublicKey: point invalid");
        }
    }

    public ECPoint getPoint() {
        return point;
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return encoding.clone();
    }
}
