/*
 * Holds a server-side session key with the mode, version and random settings agreed for it, and
 * converts it to and from a Base64 key handle. One constructor takes the fields directly; the
 * other parses a handle, splits off an optional trailing key tag, decrypts the inner sequence with
 * the master key and reads the fields back by position. handle() builds the encrypted encoding
 * lazily and caches it, so getkeyHandle and encoded reuse the same bytes. The match and check
 * methods compare the stored tag, server random or key prefix with caller values.
 */
package cfca.sadk.menckit.server.impl;

import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.fastasn1.Asn1Lengths;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.DataHelper;
import cfca.sadk.menckit.common.util.Passwords;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.menckit.server.KeyHandle;
import cfca.sadk.org.bouncycastle.asn1.ASN1Boolean;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.util.Arrays;

/**
 * 服务端会话密钥
 * <p>
 * 从客户端SM2信封恢复的SM4密钥、服务端随机因子及其协商方式，以密钥句柄在调用之间传递。
 * 句柄字节为 OCTET STRING(使用业务密钥加密的 SEQUENCE{msgVersion, encryptMode, serverRandomJoinin,
 * exchange, sessionKey, serverRandom OPTIONAL})，带密钥标签的句柄其后再接96字节的密钥标签(C1||C3)。
 */
public final class ServerRandom {

    /**
     * A handle longer than its leading octet-string element by exactly this many bytes carries a
     * key tag.
     */
    private static final int KEY_TAG_LENGTH = 96;

    private final byte[] sessionKey;
    private final byte[] serverRandom;
    private final boolean serverRandomJoinin;
    private final int encryptMode;
    private final int msgVersion;
    private final boolean exchange;
    private byte[] keyTag;
    /**
     * Null until parsed or first built by handle(); later calls reuse it.
     */
    private byte[] handle;

    public ServerRandom(byte[] keyTag, byte[] sm4key, byte[] serverRandom, boolean serverRandomJoinin,
                        int encryptMode, int msgVersion, boolean exchange) throws MenckitException {
        this.keyTag = keyTag;
        this.sessionKey = Args.notNull(sm4key, "sm4key");
        this.serverRandom = serverRandom;
        this.serverRandomJoinin = serverRandomJoinin;
        this.encryptMode = encryptMode;
        this.msgVersion = msgVersion;
        this.exchange = exchange;
    }

    /**
     * 从密钥句柄恢复会话密钥
     *
     * @param keyHandle {@link KeyHandle#getKeyHandle()} 或 {@link KeyHandle#getKeyTagHandle()}
     * @throws MenckitException 句柄无法解析
     */
    public ServerRandom(String keyHandle) throws MenckitException {
        Args.notNull(keyHandle, "keyHandle");
        try {
            byte[] bytes = Strings.decodeBase64(keyHandle);
            // The length read for the leading element with tag 0x04 is used as the byte count of
            // that whole element.
            int handleLength = (int) Asn1Lengths.from(bytes, 0, 0x04).asn1Length;
            // Only two sizes pass: the element alone, or the element plus 96 tag bytes; any other
            // size throws, and the catch reports it as sessionKeyInvalid.
            if (bytes.length == handleLength + KEY_TAG_LENGTH) {
                this.keyTag = Arrays.copyOfRange(bytes, handleLength, bytes.length);
            } else if (bytes.length != handleLength) {
                throw new IllegalArgumentException("keyHandleLength==" + bytes.length);
            }
            this.handle = Arrays.copyOfRange(bytes, 0, handleLength);

            byte[] encryptData = ASN1OctetString.getInstance(this.handle).getOctets();
            // The octet string's contents are ciphertext under the master key; the plaintext is
            // the field sequence.
            byte[] plain = Passwords.INSTACEN.decryptMessage(Passwords.masterKey, encryptData);
            ASN1Sequence seq = ASN1Sequence.getInstance(plain);
            this.msgVersion = ASN1Integer.getInstance(seq.getObjectAt(0)).intValueExact();
            this.encryptMode = ASN1Integer.getInstance(seq.getObjectAt(1)).intValueExact();
            this.serverRandomJoinin = ASN1Boolean.getInstance(seq.getObjectAt(2)).isTrue();
            this.exchange = ASN1Boolean.getInstance(seq.getObjectAt(3)).isTrue();
            this.sessionKey = ASN1OctetString.getInstance(seq.getObjectAt(4)).getOctets();
            // A five-element sequence means no server random was stored, so it stays null.
            this.serverRandom = seq.size() > 5 ? ASN1OctetString.getInstance(seq.getObjectAt(5)).getOctets() : null;
            DataHelper.clear(plain);
        } catch (Exception e) {
            // Any decoding, length, decryption or field-type failure ends here as
            // sessionKeyInvalid.
            throw new MenckitException(Errcode.sessionKeyInvalid, "keyHandleInvalid", e);
        }
    }

    /** 使用业务密钥加密的句柄字节，从句柄恢复的对象沿用原句柄 */
    private byte[] handle() throws MenckitException {
        if (this.handle == null) {
            // Field order must match the indices 0 to 5 read by the parsing constructor.
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(msgVersion));
            v.add(new ASN1Integer(encryptMode));
            v.add(ASN1Boolean.getInstance(serverRandomJoinin));
            v.add(ASN1Boolean.getInstance(exchange));
            v.add(new DEROctetString(sessionKey));
            // Leaving this out yields the five-element form that the parser reads back as a null
            // server random.
            if (serverRandom != null) {
                v.add(new DEROctetString(serverRandom));
            }
            try {
                byte[] plain = new DERSequence(v).getEncoded();
                byte[] encryptData = Passwords.INSTACEN.encryptMessage(Passwords.masterKey, plain);
                DataHelper.clear(plain);
                this.handle = new DEROctetString(encryptData).getEncoded();
            } catch (Exception e) {
                throw new MenckitException(Errcode.serverRandomBuildFailed, "keyHandleBuildFailed", e);
            }
        }
        return this.handle;
    }

    public KeyHandle getkeyHandle() throws MenckitException {
        // Handle bytes and key tag are passed separately; the tag is not part of the encrypted
        // content.
        return new KeyHandle(handle(), keyTag);
    }

    /** Base64编码的密钥句柄(不含会话密钥明文)，用于日志 */
    public String encoded() throws MenckitException {
        return Strings.encodeBase64(handle());
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    /** 客户端随机因子部分：拼接了服务端随机因子时为密钥前8字节，否则为整个密钥 */
    public byte[] getClientRandom() {
        // For a joined 16-byte key this returns bytes 0 to 7; otherwise a copy of the whole key.
        return serverRandomJoinin ? Arrays.copyOfRange(sessionKey, 0, 8) : Arrays.clone(sessionKey);
    }

    public byte[] getServerRandom() {
        return serverRandom;
    }

    public byte[] getKeyTag() {
        return keyTag;
    }

    public void setKeyTag(byte[] keyTag) {
        this.keyTag = keyTag;
    }

    public boolean matchKeyTag(byte[] keyTag) {
        return Arrays.areEqual(this.keyTag, keyTag);
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public boolean isGCMMode() {
        return encryptMode == Constants.MODE_GCM;
    }

    public int getMsgVersion() {
        return msgVersion;
    }

    public boolean serverRandomJoinin() {
        return serverRandomJoinin;
    }

    /**
     * @param serverRandomBase64 Base64编码的服务端随机因子，null表示不校验
     */
    public boolean matchServerRandom(String serverRandomBase64) throws MenckitException {
        // Null skips the comparison and returns true.
        return serverRandomBase64 == null || matchServerRandom(Strings.decodeBase64(serverRandomBase64));
    }

    public boolean matchServerRandom(byte[] serverRandom) {
        // Two nulls compare equal, so a handle with no server random matches a null argument.
        return Arrays.areEqual(this.serverRandom, serverRandom);
    }

    /**
     * 重新解密的密钥是否与会话保持一致：拼接了服务端随机因子的密钥须保留上次密钥的前8字节，
     * 并以服务端随机因子的前8字节为后8字节(见客户端 ClientRandom.agreementKey)
     *
     * @param lastKey 上次的会话密钥
     */
    public boolean checkRandom(byte[] lastKey) {
        // Nothing to compare when the random was not joined or none is stored, so the key is
        // accepted.
        if (!serverRandomJoinin || serverRandom == null) {
            return true;
        }
        // Needs at least 8 bytes of lastKey and 16 of sessionKey; bytes 0 to 7 must equal
        // lastKey's bytes 0 to 7, and bytes 8 to 15 must equal the server random's bytes 0 to 7.
        return lastKey != null && lastKey.length >= 8 && sessionKey.length >= 16
                && Arrays.areEqual(Arrays.copyOfRange(sessionKey, 0, 8), Arrays.copyOfRange(lastKey, 0, 8))
                && Arrays.areEqual(Arrays.copyOfRange(sessionKey, 8, 16), Arrays.copyOfRange(serverRandom, 0, 8));
    }

    /** 清除会话密钥，密钥标签、模式、版本等仍可读取 */
    public void clear() {
        // Wipes the key array in place; getSessionKey returns this same array, so callers holding
        // it see the wipe too.
        DataHelper.clear(sessionKey);
    }
}
