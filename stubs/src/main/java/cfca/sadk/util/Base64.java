package cfca.sadk.util;

/**
 * Stand-in for CFCA SADK: Base64 of a part of an array, handed on to BouncyCastle.
 */
public final class Base64 {

    private Base64() {
    }

    public static String toBase64String(byte[] data, int offset, int length) {
        return org.bouncycastle.util.encoders.Base64.toBase64String(data, offset, length);
    }
}
