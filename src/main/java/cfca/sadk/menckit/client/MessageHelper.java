package cfca.sadk.menckit.client;

import cfca.sadk.menckit.common.MenckitException;

/**
 * Both methods take the same clientRandom/serverRandom pair. serverRandom is null out of session
 * and during the agreement steps.
 */
public interface MessageHelper {
	
	/**
	 * 报文字节数组加密。
	 * 
	 * @param clientRandom 客户端随机因子
	 * @param serverRandom 服务器随机因子
	 * @param sourceData 待加密数据
	 * @return 加密后的密文数据
	 */
	byte[] encrypt(String clientRandom, String serverRandom, byte[] sourceData) throws MenckitException;
	/**
	 * 报文字节数组解密。
	 * 
	 * @param clientRandom 客户端随机因子
	 * @param serverRandom 服务器随机因子
	 * @param msgEncryptData 待解密密文数据
	 * @return 解密后的明文数据
	 */
	byte[] decrypt(String clientRandom, String serverRandom, byte[] msgEncryptData) throws MenckitException;
	
}
