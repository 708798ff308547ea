package cfca.sadk.menckit.server;

import cfca.sadk.menckit.common.MenckitException;

/**
 * SM2解密回调接口类。
 *
 */
public interface ISM2Decryptor {

    /**
     * 使用业务方密钥解密回调。
     * <pre>
     *     解密请求提供：
     *     1、密钥句柄。
     *     2、待解密数据。
     *
     *     需要业务方返回：
     *     1、使用业务方密钥句柄对应的密钥进行解密操作结果。
     * </pre>
     *
     * @param keyHandle 密钥句柄。 由Base64编码且使用业务密钥加密过的密钥句柄。
     * @param data      数据对象。 需要解密的原始二进制数据。
     * @return 处理后返回字节对象
     * @throws MenckitException 解密错误异常。
     */
    byte[] decryptBySM2(String keyHandle, byte[] data) throws MenckitException;

}
