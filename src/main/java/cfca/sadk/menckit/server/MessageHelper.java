package cfca.sadk.menckit.server;

import cfca.sadk.menckit.common.MenckitException;

/**
 * 服务方数据加密和解密辅助类接口
 * <p>
 * 通过Service完成服务端数据的解密和加密操作
 */
public interface MessageHelper {

    /**
     * 数据加密
     * <p>
     * 需要使用客户端信息进行加密处理
     * @param clientRandom 客户端随机因子
     * @param serverRandom 服务端随机因子
     * @param originData   待加密原始数据
     * @return 加密后数据
     * @throws MenckitException 加密内部发生异常
     */
    byte[] encrypt(String clientRandom, String serverRandom, byte[] originData) throws MenckitException;

    /**
     * 数据解密
     * <p>
     * 可选择数据需要使用服务端自己的私钥进行解密，或者通过外部回调方法实现解密数据辅助信息，
     * 以及业务方的密钥解密之后的业务方会话密钥解密数据
     * @param serverRandom        服务端随机因子
     * @param callback            外部回调函数对象
     * @param currentKeyHandle    当前会话密钥
     * @param clientMessage       待解密原始数据
     * @return 解密后结果数据
     * @throws MenckitException 解密内部发生异常
     */
    DataResult decrypt(String serverRandom, ISM2Decryptor callback, String currentKeyHandle, byte[] clientMessage)
            throws MenckitException;
}
