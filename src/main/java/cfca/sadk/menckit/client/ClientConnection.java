package cfca.sadk.menckit.client;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.JVMArgs;
import cfca.sadk.menckit.common.util.RandomHelper;
import cfca.sadk.menckit.common.util.Strings;

/**
 * Client机密通道连接处理，提供密钥协商和信息加密服务。
 * 
 * @see MenckitClient
 */
public class ClientConnection {
	
	/**
	 * Every constructor overwrites this default. When false, no key agreement is allowed and
	 * messages are keyed by clientRandom alone.
	 */
	private boolean sessionMode = true;
	
	/**
	 * Never null after construction, because the constructor generates one when none is given. It
	 * is replaced by each encryptClientRandom(String) call.
	 */
	private String clientRandom=null;
	/**
	 * Set only by exchangeKey. Until then, session-mode message calls are rejected by
	 * assertServerRandom.
	 */
	private String serverRandom=null;
	private final MenckitClient link;
	
	/**
	 * 构造函数，指定口令因子和服务器证书，使用session模式进行密钥协商。
	 * <p>
	 * <b>注意：</b>构造函数不会自动调用协商方法。
	 * 
	 * @param sharkPin 口令因子
	 * @param sm2Cert 服务端公钥证书
	 * @see #encryptClientRandom(String)
	 */
	public ClientConnection(String sharkPin, SM2Cert sm2Cert)
			throws MenckitException {
		this(sharkPin,sm2Cert,null, JVMArgs.INSTACE.getSm4EncryptMode(), true);
	}
	
	/**
	 * 构造函数，指定口令因子和服务器证书，使用session模式进行密钥协商。
	 * <p>
	 * <b>注意：</b>构造函数不会自动调用协商方法。
	 * 
	 * @param sharkPin 口令因子
	 * @param sm2Cert 服务端公钥证书
	 * @param clientRandom 客户端随机因子，如果为null则随机生成16字节的随机因子
	 * @see #encryptClientRandom(String)
	 */
	public ClientConnection(String sharkPin, SM2Cert sm2Cert, String clientRandom)
			throws MenckitException {
		this(sharkPin,sm2Cert,clientRandom, JVMArgs.INSTACE.getSm4EncryptMode(), true);
	}
	
	/**
	 * 构造函数，指定口令因子和服务器证书，客户端随机因子长度16，随机生成。
	 * <p>
	 * <b>注意：</b>构造函数不会自动调用协商方法。
	 * 
	 * @param sharkPin 口令因子
	 * @param sm2Cert 服务端公钥证书
	 * @param sessionMode session模式为true；session外模式为false
	 * @see #encryptClientRandom(String)
	 */
	public ClientConnection(String sharkPin, SM2Cert sm2Cert, boolean sessionMode)
			throws MenckitException {
		this(sharkPin,sm2Cert,null, JVMArgs.INSTACE.getSm4EncryptMode(), sessionMode);
	}
	
	/**
	 * 构造函数，指定口令因子和服务器证书，客户端随机因子长度16，随机生成。
	 * <p>
	 * <b>注意：</b>构造函数不会自动调用协商方法。
	 * 
	 * @param sharkPin 口令因子
	 * @param sm2Cert 服务端公钥证书
	 * @param mode 加解密模式设置，取值参考常量：MODE_CBC/MODE_GCM
	 * @param sessionMode session模式为true；session外模式为false
	 * @see #encryptClientRandom(String)
	 */
	public ClientConnection(String sharkPin, SM2Cert sm2Cert, int mode, boolean sessionMode)
			throws MenckitException {
		this(sharkPin,sm2Cert,null, mode, sessionMode);
	}
	
	/**
	 * 构造函数，指定口令因子和服务器证书。
	 * <p>
	 * <b>注意：</b>构造函数不会自动调用协商方法。
	 * 
	 * @param sharkPin 口令因子
	 * @param sm2Cert 服务端公钥证书
	 * @param clientRandom 客户端随机因子，如果为null则随机生成16字节的随机因子
	 * @param mode 加解密模式设置，取值参考常量：MODE_CBC/MODE_GCM
	 * @param sessionMode session模式为true；session外模式为false
	 * @see #encryptClientRandom(String)
	 */
	public ClientConnection(
			String sharkPin, SM2Cert sm2Cert, String clientRandom,
			int mode, boolean sessionMode) throws MenckitException {
		this.link=new MenckitClient(sharkPin, sm2Cert,mode);
		// 16 random bytes in Base64 give 24 characters (ceil(16/3)*4), which is exactly the
		// minimum length that encryptClientRandom accepts.
		this.clientRandom=clientRandom!=null ? clientRandom :
				Strings.encodeBase64(RandomHelper.genBytes(16));
		this.sessionMode=sessionMode;
	}
	
	/** 设置报文版本，仅支持0或1 */
	protected void setMsgVersion(int msgVersion) throws MenckitException {
		// Checked here because MenckitClient.setMsgVersion accepts any value. A rejected version
		// leaves the link unchanged.
		if(msgVersion!=0 && msgVersion!=1)
		 throw new MenckitException(Errcode.sessionInitFailed,
				 "msgVersion=="+msgVersion);
		this.link.setMsgVersion(msgVersion);
	}
	
	/**
	 * 使用客户端随机因子生成EncryptedClientRandom，进行密钥协商的第一次调用。
	 * 
	 * @return EncryptedClientRandom
	 * @see #ClientConnection(String,SM2Cert)
	 * @see #ClientConnection(String,SM2Cert,boolean)
	 */
	public byte[] encryptClientRandom() throws MenckitException {
		return encryptClientRandom(this.clientRandom);
	}
	
	/**
	 * 使用客户端随机因子生成EncryptedClientRandom，进行密钥协商。
	 * <p>
	 * <b>注意：</b>同时会更新clientRandom。
	 * 
	 * @param clientRandom 自定义的客户端随机因子
	 * @return EncryptedClientRandom
	 * @see #ClientConnection(String,SM2Cert)
	 * @see #ClientConnection(String,SM2Cert,boolean)
	 */
	public byte[] encryptClientRandom(String clientRandom) throws MenckitException {
		// Out-of-session connections never negotiate a key, so both agreement steps are refused.
		if(!this.sessionMode){
			throw new MenckitException(Errcode.keyAgreementFailed,
					"sessionModeForbidden");
		}
		
		// 16+8 = 24, the Base64 length of a 16-byte random.
		if(clientRandom==null || clientRandom.length()<16+8){ // 最少24位长度字符串
			throw new MenckitException(Errcode.argumentInvalid,
					"clientRandom==null/length<24");
		}
		
		// Stored before the link call, so exchangeKey and later messages use this value.
		this.clientRandom=clientRandom;
		return link.encryptClientRandom(clientRandom);
	}
	
	/**
	 * 使用EncryptedServerRandom计算serverRandom，完成密钥协商。
	 * 
	 * @param serverRandomResponse EncryptedServerRandom
	 * @see #encryptMessage(byte[])
	 * @see #decryptMessage(byte[])
	 */
	public void exchangeKey(byte[] serverRandomResponse) throws MenckitException {
		if(!this.sessionMode){
			throw new MenckitException(Errcode.keyAgreementFailed,
					"sessionModeForbidden");
		}
		// Uses the clientRandom from the last encryptClientRandom call, so both agreement steps
		// must share it.
		this.serverRandom=link.exchangeKey(this.clientRandom, serverRandomResponse);
	}
	
	/**
	 * 加密报文数据，支持session模式和session外模式的加密。
	 * 
	 * @param sourceData 源报文数据
	 * @return 加密后的报文数据
	 * 
	 * @see #ClientConnection(String,SM2Cert)
	 * @see #ClientConnection(String,SM2Cert,boolean)
	 * @see #exchangeKey(byte[])
	 */
	public byte[] encryptMessage(byte[] sourceData) throws MenckitException {
		String serverRandom = assertServerRandom();
		return link.encryptMessage(clientRandom, serverRandom, sourceData);
	}
	
	/**
	 * 解密报文数据，支持session模式和session外模式的解密。
	 * 
	 * @param msgEncryptData 加密的报文数据
	 * @return 解密后的报文数据
	 * 
	 * @see #ClientConnection(String,SM2Cert)
	 * @see #ClientConnection(String,SM2Cert,boolean)
	 * @see #exchangeKey(byte[])
	 */
	public byte[] decryptMessage(byte[] msgEncryptData) throws MenckitException {
		String serverRandom = assertServerRandom();
		return link.decryptMessage(clientRandom, serverRandom, msgEncryptData);
	}
	
	/**
	 * In session mode, both randoms must be present. Out of session, null is returned as
	 * serverRandom, so the key depends on clientRandom only.
	 */
	private String assertServerRandom() throws MenckitException {
		if(this.clientRandom==null){
			throw new MenckitException(Errcode.sessionKeyInvalid,
					"clientRandom==null");
		}
		
		if(this.sessionMode && this.serverRandom==null){
			throw new MenckitException(Errcode.sessionKeyInvalid,
					"serverRandom==null");
		}
		
		return this.sessionMode ? this.serverRandom : null;
	}

	/** 客户端随机因子 */
	public String getClientRandom() {
		return this.clientRandom;
	}
	
	/** 服务端随机因子 */
	public String getServerRandom() {
		return this.serverRandom;
	}
	
	/** 生成客户端随机因子 */
	public String generateClientRandom() {
		return Strings.encodeBase64(
				RandomHelper.genBytes(16));
	}

	/**
	 * 流文件加解密接口。
	 * @return StreamHelper实现对象
	 */
	public StreamHelper stream(){
		return this.link.stream();
	}
	
	/**
	 * 报文数据加解密接口。
	 * @return MessageHelper实现对象
	 */
	public MessageHelper message(){
		return this.link.helper();
	}
	
	
}
