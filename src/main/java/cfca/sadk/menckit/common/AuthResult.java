/*
 * Holds the nonce, nonce authentication value, source HMAC and encrypted data of an authentication
 * result. Only the encrypted data can be replaced after construction. The arrays are stored and
 * returned as the same references, with no copies made.
 */
package cfca.sadk.menckit.common;

/**
 * 认证结果
 * 
 *
 */
public final class AuthResult {
    final byte[] nonce;
    final byte[] nonceAuth;
    final byte[] sourceHmac;
    /**
     * Not final, so setEncryptData can swap in new data after construction.
     */
    byte[] encryptData;

    public AuthResult(final byte[] nonce, final byte[] nonceAuth, final byte[] sourceHmac, final byte[] encryptData) {
        this.nonce = nonce;
        this.nonceAuth = nonceAuth;
        this.sourceHmac = sourceHmac;
        this.encryptData = encryptData;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public byte[] getNonceAuth() {
        return nonceAuth;
    }

    public byte[] getSourceHmac() {
        return sourceHmac;
    }

    public byte[] getEncryptData() {
        return encryptData;
    }

    public void setEncryptData(final byte[] encryptData) {
        this.encryptData = encryptData;
    }

    @Override
    public String toString() {
        // Each array goes through Debugger.dump, which prints "none" for null or empty input and
        // shortens large arrays.
        return String.format("[nonce=%s, nonceAuth=%s,sourceHmac=%s, encryptData=%s]", //
                Debugger.dump(nonce), //
                Debugger.dump(nonceAuth), //
                Debugger.dump(sourceHmac), //
                Debugger.dump(encryptData));
    }
}
