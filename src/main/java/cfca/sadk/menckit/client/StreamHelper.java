package cfca.sadk.menckit.client;

import cfca.sadk.menckit.common.MenckitException;

/**
 * decryptFile needs the same clientRandom and serverRandom that encryptFile used. Mode and version
 * come from the owning MenckitClient's setters.
 */
public interface StreamHelper {
	
	/**
	 * 本地文件加密，支持指定clientRandom, serverRandom。
	 * 
	 * @param sourceFile 明文文件路径
	 * @param targetFile 密文文件路径
	 * @param clientRandom 客户端随机因子
	 * @param serverRandom 服务器随机因子
	 * @see #decryptFile(String, String, String, String)
	 */
	void encryptFile(String sourceFile, String targetFile, String clientRandom, String serverRandom) throws MenckitException;
	
	/**
	 * 本地文件解密，支持指定clientRandom, serverRandom。
	 * 
	 * @param sourceFile 密文文件路径
	 * @param targetFile 明文文件路径
	 * @param clientRandom 客户端随机因子
	 * @param serverRandom 服务器随机因子
	 * @see #encryptFile(String, String, String, String)
	 */
	void decryptFile(String sourceFile, String targetFile, String clientRandom, String serverRandom) throws MenckitException;
}
