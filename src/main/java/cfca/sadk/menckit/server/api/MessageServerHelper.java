package cfca.sadk.menckit.server.api;

import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SeMessage;

public class MessageServerHelper {
	private final SeMessage message;
	
	/**
	 * 报文服务器端解密对象
	 * 
	 * @param encryptData 加密报文
	 * 
	 * @throws MenckitException MenckitException
	 */
	public MessageServerHelper(byte[] encryptData) throws MenckitException {
		this.message = SeMessage.getInstance(encryptData);
	}
	
	/**
	 * 获取服务器端加密额sm2 encryptData
	 * 
	 * @return sm2 encryptData
	 * @throws MenckitException 
	 * 
	 */
	public byte[] getSM2EncryptData() throws MenckitException{
		return this.message.getEncryptDataResult().getSm2EncryptData();
	}
	
	/**
	 * 服务器端生成随机因子 serverRandom
	 * 
	 * @param clientRandom 客户端传过来的clientRandom 
	 * @param serverRandom 基于serverRandom在session上管理属性
	 * 
	 * @return 生成的随机因子serverRandom
	 * @throws MenckitException 
	 * 
	 */
	public byte[] serverEncryptRandom(byte[] clientRandom, byte[] serverRandom) throws MenckitException{
		throw new UnsupportedOperationException("serverEncryptRandom");
	}
	
	/**
	 * 服务器端加密
	 * 
	 * @param clientRandom 客户端传过来的clientRandom 
	 * @param serverRandom 加密的随机因子
	 * @param sourceData 待加密的数据
	 * 
	 * @return 加密结果
	 * @throws MenckitException 
	 * 
	 */
	public byte[] serverEncryptMessage(byte[] clientRandom, byte[] serverRandom, byte[] sourceData) throws MenckitException{
		throw new UnsupportedOperationException("serverEncryptMessage");
	}
	
	/**
	 * 服务端解密客户端的加密数据
	 * 
	 * @param clientRandom 客户端传过来的clientRandom 
	 * @param serverRandom 加密的随机因子
	 * @param encryptData 加密的数据
	 * 
	 * @return 解密结果
	 * @throws MenckitException 
	 * 
	 */
	public byte[] serverDecryptMessage(byte[] clientRandom, byte[] serverRandom, byte[] encryptData) throws MenckitException{
		throw new UnsupportedOperationException("serverDecryptMessage");
	}
	
}
