/*
 * Holds a platform's version string, details and raw bytes exactly as given at construction;
 * toString prints only the two strings.
 */
package cfca.sadk.menckit.server.api;

public class PlatformInfo {
    private final String platformVersion;
    private final String platformDetails;
    private final byte[] platformBytes;

    public PlatformInfo(String platformVersion, String platformDetails, byte[] platformBytes) {
        this.platformVersion = platformVersion;
        this.platformDetails = platformDetails;
        // The array is stored as passed and returned as is by getPlatformBytes, so changes made by
        // the caller show through.
        this.platformBytes = platformBytes;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getPlatformDetails() {
        return platformDetails;
    }

    public byte[] getPlatformBytes() {
        return platformBytes;
    }

    @Override
    public String toString() {
        return "PlatformInfo [platformVersion=" + platformVersion + ", platformDetails=" + platformDetails + "]";
    }
}
