/*
 * Reads the msgEncryptionKit.* system properties once, through a privileged action, when the
 * INSTACE enum constant is initialised. It turns them into fixed limits and flags, which do not
 * change afterwards. A non-numeric value for any numeric property throws during that
 * initialisation.
 */
package cfca.sadk.menckit.common.util;

import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.common.Constants;

import java.security.AccessController;

import sun.security.action.GetPropertyAction;

public enum JVMArgs {
	INSTACE;
	
	private final String systemkey;
	private final String limitedEncryptCerts;
	private final String limitedMessageLength;
	private final String keepAliveTimeConf;
	private final String allowedAllCertsConf;
	private final String sm4EncryptModeConf;
	private final int keepAliveTime;
	private final int maxMessageLength;
	private final int maxEncryptedLength;
	private final boolean allowedAllCerts;
	private final int sm4EncryptMode;
	
	public static String getPropValue(String propName) {
		return AccessController.doPrivileged(new GetPropertyAction(propName));
	}

    private JVMArgs() {
		this.systemkey = getPropValue("msgEncryptionKit.systemkeyForPasswords");
		this.limitedEncryptCerts = getPropValue("msgEncryptionKit.limitedEncryptCerts");
		this.limitedMessageLength = getPropValue("msgEncryptionKit.limitedMessageLength");
		this.keepAliveTimeConf = getPropValue("msgEncryptionKit.keepAliveTime");
		this.allowedAllCertsConf = getPropValue("msgEncryptionKit.allowedAllCerts");
		this.sm4EncryptModeConf = getPropValue("msgEncryptionKit.sm4EncryptMode");
		// If the property is unset, the mode defaults to Constants.MODE_GCM.
		this.sm4EncryptMode = this.sm4EncryptModeConf == null ? Constants.MODE_GCM : Integer.parseInt(this.sm4EncryptModeConf);
		// Defaults to 300 when the property is unset.
		this.keepAliveTime = this.keepAliveTimeConf == null ? 300 : Integer.parseInt(keepAliveTimeConf);
		// Defaults to 0xA00000, which is 10485760 bytes.
		this.maxMessageLength = this.limitedMessageLength == null ? 0xA00000 : Integer.parseInt(limitedMessageLength);
		// Always derived: 4096 bytes more than the message limit, with no property of its own.
		this.maxEncryptedLength = this.maxMessageLength + 4096;
		// Only "true" in any letter case enables the flag; unset or any other text leaves it
		// false.
		this.allowedAllCerts = "true".equalsIgnoreCase(allowedAllCertsConf);
	}

	public String getSystemkey() {
		return systemkey;
	}
	
	public String getLimitedEncryptCerts() {
        return limitedEncryptCerts;
    }

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

    public int maxMessageLength() {
        return maxMessageLength;
    }

    public int maxEncryptedLength() {
        return maxEncryptedLength;
    }

	public int getSm4EncryptMode() {
		return sm4EncryptMode;
	}

    /**
     * If all certificates are allowed the result is true, even for a null certificate; otherwise
     * it needs a non-null certificate whose isFromCFCA is true.
     */
    public boolean checkCFCAIdent(SM2Cert cfcacer) {
		return allowedAllCerts || (cfcacer != null && cfcacer.isFromCFCA());
	}

	/**
	 * Prints only the parsed settings; systemkey and limitedEncryptCerts are left out.
	 */
	public String format() {
		return String.format(
			"allowedAllCerts=%s, sm4EncryptMode=%d, keepAliveTime=%d, maxMessageLength=%d, maxEncryptedLength=%d",
			allowedAllCerts, sm4EncryptMode, keepAliveTime, maxMessageLength, maxEncryptedLength
		);
    }
}
