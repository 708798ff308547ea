/*
 * Null-tolerant helpers for emptiness checks and for UTF-8, Base64 and hex conversion. They
 * delegate to the bundled Bouncy Castle and SADK utilities. The conversion methods return null for
 * null input. Decode failures become MenckitException with an error code, while failures in the
 * ranged encoders become IllegalArgumentException.
 */
package cfca.sadk.menckit.common.util;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.org.bouncycastle.util.FastBase64;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.util.Base64;

import java.io.IOException;

public class Strings {
    
    /**
     * Null counts as empty, so this returns true for both null and length 0.
     */
    public static boolean isEmpty(CharSequence s) {
        boolean isEmpty = true;
        if (s != null) {
            isEmpty = s.length() == 0;
        }
        return isEmpty;
    }


    /**
     * True for null, empty, or all-whitespace input by Character.isWhitespace. The scan stops at
     * the first non-whitespace character.
     */
    public static boolean isBlank(CharSequence s) {
        boolean isBlank = true;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    isBlank = false;
                    break;
                }
            }
        }
        return isBlank;
    }

    public static String fromUTF8ByteArray(byte[] bytes) {
        return bytes == null ? null : cfca.sadk.org.bouncycastle.util.Strings.fromUTF8ByteArray(bytes);
    }

    public static byte[] toUTF8ByteArray(String string) {
        return string == null ? null : cfca.sadk.org.bouncycastle.util.Strings.toUTF8ByteArray(string);
    }

    public static String encodeBase64(byte[] bytes) {
        // FastBase64 produces encoded bytes, and fromByteArray turns them into a String.
        return bytes == null ? null : cfca.sadk.org.bouncycastle.util.Strings.fromByteArray(FastBase64.encode(bytes));
    }

    /**
     * Ranged variant; a bad offset or length is wrapped in IllegalArgumentException.
     */
    public static String encodeBase64(byte[] bytes, int offset, int length) {
        try {
            return bytes == null ? null : Base64.toBase64String(bytes, offset, length);
        } catch (Exception e) {
            throw new IllegalArgumentException("encodeBase64 failed", e);
        }
    }

    public static byte[] decodeBase64(String string) throws MenckitException {
        try {
            // The string is first converted to bytes. Only an IOException from decoding is mapped
            // to dataBase64Invalid; other runtime exceptions propagate unchanged.
            return string == null ? null : FastBase64.decode(cfca.sadk.org.bouncycastle.util.Strings.toByteArray(string));
        } catch (IOException e) {
            throw new MenckitException(Errcode.dataBase64Invalid, "base64Invalid", e);
        }
    }

    public static byte[] decodeBase64(byte[] encoding) throws MenckitException {
        try {
            return encoding == null ? null : FastBase64.decode(encoding);
        } catch (IOException e) {
            throw new MenckitException(Errcode.dataBase64Invalid, "base64Invalid", e);
        }
    }

    public static String encodeHex(byte[] bytes) {
        return bytes == null ? null : cfca.sadk.org.bouncycastle.util.Strings.fromByteArray(Hex.encode(bytes));
    }

    public static String encodeHex(byte[] bytes, int offset, int length) {
        try {
            return bytes == null ? null : Hex.toHexString(bytes, offset, length);
        } catch (Exception e) {
            throw new IllegalArgumentException("encodeBase64 failed", e);
        }
    }

    public static byte[] decodeHex(String string) throws MenckitException {
        try {
            // Any exception from hex decoding, such as invalid characters, becomes
            // MenckitException with dataHexInvalid.
            return string == null ? null : Hex.decode(cfca.sadk.org.bouncycastle.util.Strings.toByteArray(string));
        } catch (Exception e) {
            throw new MenckitException(Errcode.dataHexInvalid, "hexInvalid", e);
        }
    }

}
