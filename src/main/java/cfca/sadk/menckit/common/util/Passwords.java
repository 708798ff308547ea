/*
 * Encrypts passwords and binary data with SM4-CBC on the enum's single constant, using a key and
 * IV derived on each call. The derivation runs SM3 over a fresh 8-byte salt, a fixed byte constant
 * and the master key string. Each ciphertext is stored as salt followed by cipher bytes. String
 * forms are Base64 with an "ENCRYPT@" prefix, and the decrypt methods return any unprefixed string
 * unchanged, so plain values pass through. A static master key is built once at class load, and
 * main encrypts one command-line argument and checks it by decrypting it again.
 */
package cfca.sadk.menckit.common.util;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.menckit.common.helper.SM3Digest;
import cfca.sadk.system.SecureRandoms;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public enum Passwords {
    INSTACEN;

    /**
     * Cipher session taken from SessionLibs at construction and shared by every encrypt and
     * decrypt call.
     */
    private final Session session;
    private final String prefix;
    /**
     * Fixed bytes fed into every key derivation, between the salt and the master key.
     */
    private final byte[] hardcode;

    /**
     * Any failure here is rethrown as IllegalArgumentException, which surfaces as an initializer
     * error the first time the enum is used.
     */
    Passwords() {
        try {
            this.prefix = "ENCRYPT@";
            this.session = SessionLibs.INSTACE.session();
            this.hardcode = Strings.decodeBase64("8hdNBYqqn38zBcI0TVHlzEX68gW3/hsjrIp+hq9fuYM=");
        } catch (Exception e) {
            throw new IllegalArgumentException("Passwords build failed", e);
        }
    }

    /**
     * Uses the static master key built at class load.
     */
    public String restorePassword(String password, String name) throws Exception {
        return restorePassword(masterKey, password, name);
    }

    /**
     * name only labels the error; any decryption failure is rethrown with name and the given input
     * string in its message.
     */
    public String restorePassword(String masterKey, String password, String name) throws Exception {
        Args.notNull(password, "password");

        try {
            return decryptPassword(masterKey, password);
        } catch (Exception e) {
            throw new Exception(name + " restored password failure: " + password, e);
        }
    }

    /**
     * encrypt password
     *
     * @param masterKey     masterKey
     * @param plainPassword password to encrypt.
     * @return encrypted password.
     * @throws Exception default
     */
    public String encryptPassword(String masterKey, String plainPassword) throws Exception {
        Args.notNull(plainPassword, "plainPassword");
        byte[] sourceData = Strings.toUTF8ByteArray(plainPassword);
        byte[] encryptData = encryptMessage(masterKey, sourceData);
        // Result is the prefix plus Base64 of the 8-byte salt followed by the ciphertext.
        return prefix + Strings.encodeBase64(encryptData);
    }

    /**
     * decrypt password
     *
     * @param masterKey                masterKey
     * @param base64EncryptPassword encrypted password string.
     * @return decrypted password.
     * @throws Exception default
     */
    public String decryptPassword(String masterKey, String base64EncryptPassword) throws Exception {
        Args.notNull(base64EncryptPassword, "base64EncryptPassword");

        String password = null;
        //Cipher Text
        if (base64EncryptPassword.startsWith(prefix)) {
            byte[] encryptData = Strings.decodeBase64(base64EncryptPassword.substring(prefix.length()));
            byte[] decryptData = decryptMessage(masterKey, encryptData);
            password = Strings.fromUTF8ByteArray(decryptData);
        } else {//Plain Text
            password = base64EncryptPassword;
        }
        return password;
    }

    /**
     * encrypt message
     *
     * @param masterKey   masterKey
     * @param sourceData data to encrypt.
     * @return salt followed by encrypted data.
     * @throws Exception default
     */
    public byte[] encryptMessage(String masterKey, byte[] sourceData) throws Exception {
        Args.notNull(masterKey, "masterKey");
        Args.notNull(sourceData, "sourceData");

        // A new salt for each call means the same plaintext encrypts differently each time. The
        // salt is stored in front of the ciphertext so decryptMessage can repeat the derivation.
        byte[] salt = SecureRandoms.getInstance().genBytes(8);
        IvK ik = kdf(masterKey, salt);
        byte[] encryptBytes = session.encrypt(new Mechanism(Mechanism.SM4_CBC, ik.iv), ik.key, sourceData);

        byte[] outputBytes = new byte[salt.length + encryptBytes.length];

        System.arraycopy(salt, 0, outputBytes, 0, salt.length);
        System.arraycopy(encryptBytes, 0, outputBytes, salt.length, encryptBytes.length);
        return outputBytes;
    }

    /**
     * decrypt message
     *
     * @param masterKey    masterKey
     * @param encryptData data to decrypt.
     * @return decrypted data.
     * @throws Exception default
     */
    public byte[] decryptMessage(String masterKey, byte[] encryptData) throws Exception {
        Args.notNull(masterKey, "masterKey");
        Args.notNull(encryptData, "encryptData");

        // The first 8 bytes are the salt written by encryptMessage. Input shorter than 8 bytes
        // makes the copy throw.
        byte[] salt = copyOfRange(encryptData, 0, 8);
        IvK ik = kdf(masterKey, salt);
        byte[] encryptBytes = copyOfRange(encryptData, 8, encryptData.length);
        return session.decrypt(new Mechanism(Mechanism.SM4_CBC, ik.iv), ik.key, encryptBytes);
    }

    /**
     *
     * @param masterKey   masterKey
     * @param randomData base64 format
     * @return base64 format
     * @throws Exception default
     */
    public String encryptRandom(String masterKey, String randomData) throws Exception {
        Args.notNull(masterKey, "masterKey");
        Args.notNull(randomData, "randomData");

        // Input is Base64-decoded first, so the raw bytes are encrypted rather than the text.
        byte[] encryptResult = encryptMessage(masterKey, Strings.decodeBase64(randomData));
        return prefix + Strings.encodeBase64(encryptResult);
    }

    /**
     *
     * @param masterKey   masterKey
     * @param randomData base64 format
     * @return base64 format
     * @throws Exception default
     */
    public String decryptRandom(String masterKey, String randomData) throws Exception {
        Args.notNull(masterKey, "masterKey");
        Args.notNull(randomData, "randomData");

        String decryptResult = null;
        if (randomData.startsWith(prefix)) {
            byte[] encryptData = Strings.decodeBase64(randomData.substring(prefix.length()));
            byte[] decryptData = decryptMessage(masterKey, encryptData);
            // Decrypted bytes are Base64-encoded again, matching the input format of
            // encryptRandom.
            decryptResult = Strings.encodeBase64(decryptData);
        } else {
            decryptResult = randomData;
        }

        return decryptResult;
    }

    /**
     * Hashes the salt, the fixed bytes, the UTF-8 master key and a 4-byte big-endian counter of 1.
     * The 32-byte SM3 digest then feeds IvK, so the same master key and salt always give the same
     * IV and key.
     */
    private IvK kdf(String masterKey, byte[] salt) throws Exception {
        byte[] message = Strings.toUTF8ByteArray(masterKey);
        byte[] ct = {0, 0, 0, 1};
        SM3Digest sm3 = new SM3Digest();
        sm3.update(salt, 0, salt.length);
        sm3.update(hardcode, 0, hardcode.length);
        sm3.update(message, 0, message.length);
        sm3.update(ct, 0, ct.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        return new IvK(hash);
    }

    /**
     * Splits the digest: bytes 0–15 become the CBC IV and bytes 16–31 become the SM4 key.
     */
    private class IvK {
        final CBCParam iv;
        final Key key;
        IvK(byte[] hash) {
            this.iv = new CBCParam(copyOfRange(hash, 0, 16));
            this.key = new SecretKeySpec(copyOfRange(hash, 16, 32), "SM4");
        }
    }

    /**
     * Requires 0 <= from <= to <= data.length; otherwise the array allocation or the copy throws.
     */
    private byte[] copyOfRange(byte[] data, int from, int to) {
        byte[] output = new byte[to - from];
        System.arraycopy(data, from, output, 0, output.length);
        return output;
    }

    public static final String masterKey;

    static {
        // Computed once when the class loads, so later changes to the system key have no effect in
        // this JVM.
        masterKey = buildSystemkey();
    }

    /**
     * A system key from JVMArgs is appended to the fixed string when present. A different system
     * key therefore derives different keys, and data encrypted under the old one no longer
     * decrypts.
     */
    public static String buildSystemkey() {
        String hardcode = "menckit@S3f2LOzVFOjl2fWN%He&&LONG";
        //hardcode + systemkey 作为主密钥
        String systemkey = JVMArgs.INSTACE.getSystemkey();
        return systemkey == null ? hardcode : hardcode + systemkey;
    }

    /**
     * command: password.sh &lt;password&gt;
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("command: password.sh <password>");
            return;
        }
        String enpassword = INSTACEN.encryptPassword(masterKey, args[0]);
        String depassword = INSTACEN.decryptPassword(masterKey, enpassword);
        // The round trip proves that the printed value decrypts back to the argument before it is
        // shown.
        if (depassword.equals(args[0])) {
            System.err.println(enpassword);
        } else {
            System.err.println("encrypt password failed: " + depassword);
        }
    }
}
