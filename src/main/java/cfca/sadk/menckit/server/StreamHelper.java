package cfca.sadk.menckit.server;

import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.server.api.PlatformInfo;

/**
 * 流式加密/解密文件
 */
public interface StreamHelper {

    /**
     * 流式文件加密
     *
     * @param sourceFilePath 待加密文件路径
     * @param targetFilePath 加密结果存放路径
     * @param inputExchangeKeyHandle 连接号
     *
     * @throws MenckitException MenckitException
     */
    void encryptFile(String sourceFilePath, String targetFilePath, String inputExchangeKeyHandle) throws MenckitException;

    /**
     * 流式文件解密
     *
     * @param sourceFilePath 待解密文件路径
     * @param targetFilePath 解密结果存放路径
     * @param outputExchangeKeyHandle 连接号
     * @param outputEncryptionKeyHandle 加密密钥
     * @param decryptor 解密回调
     *
     * @return 流单证数据
     * @throws MenckitException MenckitException
     */    
    PlatformInfo decryptFile(String sourceFilePath, String targetFilePath, String[] outputExchangeKeyHandle, 
    		String[] outputEncryptionKeyHandle, final ISM2Decryptor decryptor) throws MenckitException;
}
