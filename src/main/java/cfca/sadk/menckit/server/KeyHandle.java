/*
 * Keeps a key handle's bytes together with a key tag and provides them raw or Base64-encoded,
 * either separately or joined into one string.
 */
package cfca.sadk.menckit.server;

import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.util.Arrays;

/**
 * [Menckit] 密钥句柄
 * <p>
 * 用于存放内外部密钥句柄数据
 */
public class KeyHandle {

    private String strkeyHandle;
    private byte[] keyTag;
    private final byte[] keyHandle;

    public KeyHandle(byte[] keyHandle, byte keyTag[]) {
        // The Base64 form is computed once here. It stays valid because keyHandle is final, and a
        // later setKeyTag never affects it.
        this.strkeyHandle = Strings.encodeBase64(keyHandle);
        this.keyTag = keyTag;
        this.keyHandle = keyHandle;
    }

    public byte[] getKeyTag() {
        return keyTag;
    }

    // 仅接受长度为96字节的密钥标签
    public void setKeyTag(byte keyTag[]) {
        // A null tag or any length other than 96 is ignored without error, and the previous tag
        // stays in place.
        if (keyTag != null && keyTag.length == 96) {
            this.keyTag = keyTag.clone();
        }
    }

    public String strKeyTag() {
        return Strings.encodeBase64(keyTag);
    }

    /// 获取密钥句柄
    public String getKeyHandle() {
        return this.strkeyHandle;
    }

    public String getKeyTagHandle() {
        // The handle bytes come first, then the tag. For example, 32 + 96 bytes give 128 bytes,
        // which encode to 172 Base64 characters.
        byte allByte[] = Arrays.concatenate(keyHandle, keyTag);
        return Strings.encodeBase64(allByte);
    }

    @Override
    public String toString() {
        return "KeyHandle [keyHandle=" + strkeyHandle + ", keyTag="
                + Strings.encodeBase64(keyTag) + "]";
    }

}
