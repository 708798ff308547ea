package cfca.sadk.system;

import java.security.SecureRandom;

/**
 * Stand-in for CFCA SADK: the process-wide random source.
 */
public final class SecureRandoms {

    private static final SecureRandoms INSTANCE = new SecureRandoms();

    private final SecureRandom random = new SecureRandom();

    private SecureRandoms() {
    }

    public static SecureRandoms getInstance() {
        return INSTANCE;
    }

    public byte[] genBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /** random bytes none of which is zero */
    public byte[] genBytesWithoutZero(int length) {
        byte[] bytes = genBytes(length);
        for (int i = 0; i < bytes.length; i++) {
            while (bytes[i] == 0) {
                bytes[i] = (byte) random.nextInt(256);
            }
        }
        return bytes;
    }
}
