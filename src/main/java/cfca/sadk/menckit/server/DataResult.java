/*
 * Holds the outcome of a server-side decryption: the plaintext bytes, the KeyHandle for the
 * session key, and optional platform details. The platform accessors return null when no
 * PlatformInfo was given. The other accessors read the stored fields directly.
 */
package cfca.sadk.menckit.server;

import cfca.sadk.menckit.common.Debugger;
import cfca.sadk.menckit.common.asn1.PlatformInfo;

/**
 * 返回结果对象
 * <p>
 * 返回服务数据解密的结果类型，包含了会话秘钥Handle和平台相关的数据。
 */
public class DataResult {

    private final PlatformInfo platformInfo;
    private final KeyHandle keyHandle;
    private final byte[] data;

    /**
     * Stores the arguments as given. platformInfo may be null, and each platform accessor checks
     * for that before using it.
     */
    public DataResult(byte data[], KeyHandle keyHandle, PlatformInfo platformInfo) {
        this.data = data;
        this.keyHandle = keyHandle;
        this.platformInfo = platformInfo;
    }

    /**
     * 获取数据
     *
     * @return 解密之后的明文消息原数据
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 获取密钥句柄
     *
     * @return 获取对应的密钥句柄
     */
    public KeyHandle keyHandle() {
        return keyHandle;
    }

    /**
     * 获取密钥句柄
     *
     * @return 使用务密钥加密的keyHande
     */
    public String getKeyHandle() {
        // Unlike keyHandle(), which returns the object itself, this returns the Base64 of the
        // handle bytes followed by the key tag, built by KeyHandle.getKeyTagHandle.
        return keyHandle.getKeyTagHandle();
    }

    /**
     * 获取安全存储区版本
     *
     * @return 获取安全存储区版本
     */
    public String getPlatformVersion() {
        return platformInfo == null ? null : platformInfo.getStringPlatformVersion();
    }

    /**
     * 获取Base64格式的安全存储区基础信息
     *
     * @return 获取Base64格式的安全存储区基础信息
     */
    public String getPlatformInfo() {
        return platformInfo == null ? null : platformInfo.getStringPlatformDetails();
    }

    /**
     * 获取安全存储区基础信息的二进制数据
     *
     * @return 获取安全存储区基础信息的二进制数据
     */
    public byte[] getPlatformInfoBytes() {
        return platformInfo == null ? null : platformInfo.getPlatformDetails();
    }

    /**
     * 获取安全存储区信息
     */
    public cfca.sadk.menckit.server.api.PlatformInfo getPlatform() {
        // Builds a fresh api.PlatformInfo on each call from three views of the same data: the
        // version string, the details string and the raw details bytes.
        return platformInfo == null ? null : new cfca.sadk.menckit.server.api.PlatformInfo(platformInfo.getStringPlatformVersion(),
                platformInfo.getStringPlatformDetails(),
                platformInfo.getPlatformDetails());
    }

    @Override
    public String toString() {
        return String.format("DataResult[dataLength=%s,platformInfo=%s, keyHandle=%s]", Debugger.dump(this.data), this.platformInfo, this.keyHandle);
    }

}
