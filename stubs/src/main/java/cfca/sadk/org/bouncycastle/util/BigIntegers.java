package cfca.sadk.org.bouncycastle.util;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * Stand-in for CFCA SADK: SADK's BigIntegers, the SM2 coordinate helpers that BouncyCastle's own lacks.
 */
public final class BigIntegers {

    private BigIntegers() {
    }

    /** the value as an unsigned big-endian array of exactly {@code length} bytes */
    public static byte[] asUnsignedByteArray(int length, BigInteger value) {
        return org.bouncycastle.util.BigIntegers.asUnsignedByteArray(length, value);
    }

    /** an SM2 coordinate (x, y, r or s) read as a positive integer, whatever its sign byte */
    public static ASN1Integer formatXYRS(ASN1Integer value) {
        return new ASN1Integer(value.getPositiveValue());
    }
}
