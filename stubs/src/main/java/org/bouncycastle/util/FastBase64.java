package org.bouncycastle.util;

import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;

/**
 * Stand-in for CFCA SADK: SADK's Base64 codec, handed on to BouncyCastle's.
 * The shaded jar moves it to {@code cfca.sadk.org.bouncycastle.util}.
 */
public final class FastBase64 {

    private FastBase64() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data);
    }

    public static byte[] decode(byte[] data) throws IOException {
        try {
            return Base64.decode(data);
        } catch (RuntimeException e) {
            throw new IOException("base64 decoding failed", e);
        }
    }
}
