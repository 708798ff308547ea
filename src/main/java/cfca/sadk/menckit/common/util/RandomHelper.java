/*
 * Static helper that returns the requested number of random bytes from SADK's SecureRandoms
 * generator.
 */
package cfca.sadk.menckit.common.util;

import cfca.sadk.system.SecureRandoms;

public class RandomHelper {
    private RandomHelper() {
    }

    public final static byte[] genBytes(int length) {
        return SecureRandoms.getInstance().genBytes(length);
    }
}
