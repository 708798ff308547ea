/*
 * Wraps one server key and the shared pin into three helpers (version-0 messages, streams, fast
 * messages) that all share one ClientRandom cache and one SM2 envelope recipient. Key agreement
 * takes two calls. encryptClientRandom recovers random bytes from the client random and encrypts
 * them with no server random. exchangeKey decrypts the server's reply the same way and turns it
 * into the serverRandom string. encryptMessage and decryptMessage then take both randoms.
 * Encryption picks a helper by the configured msgVersion, while decryption picks one by probing
 * the ciphertext.
 */
package cfca.sadk.menckit.client;

import cfca.sadk.menckit.client.helper.FastMessageHelper;
import cfca.sadk.menckit.client.helper.FastStreamHelper;
import cfca.sadk.menckit.client.helper.V0MessageHelper;
import cfca.sadk.menckit.client.impl.Agreementkey;
import cfca.sadk.menckit.client.impl.ClientRandom;
import cfca.sadk.menckit.client.impl.SM2EnvelopeRecipient;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Debugger;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.LRUCache;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.fastasn1.Versions;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.JVMArgs;
import cfca.sadk.menckit.common.util.Passwords;
import cfca.sadk.menckit.common.util.Strings;

/**
 * 提供报文数据和文件的加解密方法。
 * <p>
 * 进行客户端密钥协商，服务端密钥还原。
 * <p>
 * 进行密文与明文转换。
 * 
 * @see ClientConnection
 */
public class MenckitClient implements SMObjectIdentifiers {
	
	private final String sharkPin;
	/**
	 * Shared by all three helpers, so entries cached by one are visible to the others.
	 */
	private final LRUCache<String, ClientRandom> cacheLRU;
	private final SM2EnvelopeRecipient recipient;
	
	/**
	 * The helpers take their own copy of the mode at construction, so later changes reach them
	 * only through setMode.
	 */
	private int mode;
	/**
	 * Defaults to 1, so encryption goes to the fast helper unless setMsgVersion(0) is called;
	 * decryption ignores this field.
	 */
	private int msgVersion = 1;
	
	private final FastStreamHelper stream;
	private final FastMessageHelper helper;
	private final V0MessageHelper v0plus;
	
	public MenckitClient(String sharkPin, SM2Cert sm2Cert) throws MenckitException {
		this(sharkPin,sm2Cert, JVMArgs.INSTACE.getSm4EncryptMode());
	}
	
	public MenckitClient(String sharkPin, SM2Cert sm2Cert, int mode) throws MenckitException {
		// Only CBC or GCM is accepted; any other value fails with sessionInitFailed before any
		// field is set.
		if(mode!=Constants.MODE_CBC && mode!=Constants.MODE_GCM)
		 throw new MenckitException(Errcode.sessionInitFailed,
				 "mode=="+mode);
		
		this.sharkPin=Args.notNull(sharkPin, "sharkPin");
		this.recipient=new SM2EnvelopeRecipient(Args.notNull(sm2Cert, "sm2Cert"));
		
		// 1<<6 gives a cache capacity of 64 entries.
		this.cacheLRU=new LRUCache<String, ClientRandom>(1<<6);
		this.mode=mode;
		
		this.v0plus=new V0MessageHelper(this.sharkPin,
				this.cacheLRU, sm2Cert, this.recipient, this.mode, this.msgVersion);
		this.stream=new FastStreamHelper(this.sharkPin,
					this.cacheLRU, sm2Cert, this.recipient, this.mode, this.msgVersion);
		// The fast message helper is given no msgVersion, because encryptMessage only routes to it
		// when msgVersion is not 0.
		this.helper=new FastMessageHelper(this.sharkPin,
				this.cacheLRU, sm2Cert, this.recipient, this.mode);
	}
	
	/**
	 * 加密客户端随机因子的方法，返回密文形式的随机因子，用于密钥协商第一次调用。
	 * 
	 * @param clientRandom 客户端随机因子
	 * @return 客户端随机因子加密数据
	 * @see #encryptMessage(String,String,byte[])
	 * @see #decryptMessage(String,String,byte[])
	 * 
	 * @see #exchangeKey(String, byte[])
	 */
	public byte[] encryptClientRandom(String clientRandom) throws MenckitException {
		long strTime=System.currentTimeMillis();
		Loggings.systemLogger.info(
				"encryptClientRandom: clientRandom={}",clientRandom);
		
		// The recovered value is Base64 text; its decoded bytes are what gets encrypted for the
		// server.
		String clientRandomData=Agreementkey.recoveryClientRandom(sharkPin, clientRandom);
		byte[] randomData; try{
		 randomData=Strings.decodeBase64(clientRandomData);
		}catch(Exception e){
			Loggings.errorLogger.error(
				"encryptClientRandom failed: clientRandom={}",clientRandom, e);
			throw new MenckitException(Errcode.base64DecodeFailed,
				"clientRandomData",e);
		}
		// Anything under 16 bytes is rejected; longer data passes unchanged.
		if(randomData.length<16){
			Loggings.errorLogger.error(
				"encryptClientRandom failed: randomLength!=16->clientRandom={}",
				clientRandom);
			throw new MenckitException(Errcode.dataLengthInvalid);
		}
		
		long strTime0=System.currentTimeMillis();
		// serverRandom is null because none exists yet at this first step; runTime0 times this
		// call alone.
		byte[] encryptResult = encryptMessage(clientRandom, null, randomData);
		
		long runTime0=System.currentTimeMillis()-strTime0;
		long runTime=System.currentTimeMillis()-strTime;
		if(Loggings.systemLogger.isInfoEnabled())
		 Loggings.systemLogger.info(
				"encryptClientRandom: sucessfully runtime=[all:{},sm2:{}]",
				runTime, runTime0);
		return encryptResult;
	}
	
	/**
	 * 解析服务端随机因子的方法，返回不可逆密文形式的服务端随机因子，用于密钥协商第二次调用。
	 * 
	 * @param encryptedServerRandom 服务端随机因子加密数据
	 * @return 服务端随机因子加密数据
	 * @see #encryptMessage(String,String,byte[])
	 * @see #decryptMessage(String,String,byte[])
	 * 
	 * @see #encryptClientRandom(String)
	 */
	public String exchangeKey(String clientRandom, byte[] encryptedServerRandom) throws MenckitException {
		long strTime=System.currentTimeMillis();
		if(Loggings.systemLogger.isInfoEnabled())
		 Loggings.systemLogger.info("decryptServerRandom: clientRandom={}",clientRandom);
		
		// The reply's length is checked before any decryption is attempted.
		Args.assertLimitedRndLength(encryptedServerRandom,"encryptedServerRandom");
		long strTime0=System.currentTimeMillis();
		// Decrypts with null serverRandom, mirroring the first step, since the session key does
		// not exist until this call returns.
		byte[] serverRandomDecryptResult = decryptMessage(clientRandom, null, encryptedServerRandom);
		
		long runTime0=System.currentTimeMillis()-strTime0;
		String serverRandom; try{
		 // The decrypted bytes are Base64-encoded and then passed through Passwords with the pin;
		 // the resulting string is what callers keep and pass back as serverRandom.
		 String randomData=Strings.encodeBase64(serverRandomDecryptResult);
		 serverRandom=Passwords.INSTACEN.encryptRandom(sharkPin, randomData);
		}catch(Exception e){
			// On any failure the raw reply is dumped to the error log, and the exception is
			// reported as sm4DecryptFailed whatever its cause.
			String serverRandomx=Debugger.dump(encryptedServerRandom);
			Loggings.errorLogger.error(
				"recoveryServerRandom failed: clientRandom={},serverRandom={}",
				clientRandom, serverRandomx, e);
			throw new MenckitException(Errcode.sm4DecryptFailed,
				"decryptServerRandomFailed",e);
		}
		
		long runTime=System.currentTimeMillis()-strTime;
		Loggings.systemLogger.info(
			"decryptServerRandom: sucessfully runtime=[all:{},sm4:{}], serverRandom={}",
			runTime, runTime0, serverRandom);
		return serverRandom;
	}
	
	/**
	 * 报文数据加密方法，在双方已经密钥协商完成后调用。
	 * 
	 * @param clientRandom 客户端随机因子
	 * @param serverRandom 密钥协商第二阶段生成的服务器随机因子
	 * @param sourceData 待加密明文
	 * @return 密文
	 * @throws MenckitException
	 * 
	 * @see #decryptMessage(String, String, byte[])
	 * @see #encryptClientRandom(String)
	 * @see #exchangeKey(String, byte[])
	 */
	public byte[] encryptMessage(String clientRandom, String serverRandom, byte[] sourceData) throws MenckitException {
		byte[] encryptData = null;
		// A value of 0 selects the v0 helper; any other value, not just 1, selects the fast
		// helper.
		if (msgVersion == 0) {
			encryptData = v0plus.encrypt(clientRandom, serverRandom, sourceData);
		} else {
			encryptData = helper.encrypt(clientRandom, serverRandom, sourceData);
		}
		return encryptData;
	}
	
	/**
	 * 报文数据解密方法，在双方已经密钥协商完成后调用。
	 * 
	 * @param clientRandom 客户端随机因子
	 * @param serverRandom 密钥协商第二阶段生成的服务器随机因子
	 * @param msgEncryptData 待解密密文
	 * @return 明文
	 * @throws MenckitException
	 * 
	 * @see #encryptMessage(String, String, byte[])
	 * @see #encryptClientRandom(String)
	 * @see #exchangeKey(String, byte[])
	 */
	public byte[] decryptMessage(String clientRandom, String serverRandom, byte[] msgEncryptData) throws MenckitException {
		// The version is read from the ciphertext itself, so data of either version decrypts
		// whatever msgVersion is set to.
		int msgVersion = Versions.probe(msgEncryptData);
		byte[] decryptData = null;
		if (msgVersion == 0) {
			decryptData = v0plus.decrypt(clientRandom, serverRandom, msgEncryptData);
		} else {
			decryptData = helper.decrypt(clientRandom, serverRandom, msgEncryptData);
		}
		return decryptData;
	}
	
	/** 获取当前模式，MODE_CBC或MODE_GCM */
	public int getMode() {
		return this.mode;
	}
	
	/**
	 * 设置加解密模式，同时更新流文件和报文的加解密模式。
	 * 
	 * @param mode 加解密模式设置，取值参考常量：MODE_CBC/MODE_GCM
	 */
	public void setMode(int mode) throws MenckitException {
		if(mode!=Constants.MODE_CBC && mode!=Constants.MODE_GCM)
		 throw new MenckitException(Errcode.sessionInitFailed,
				 "mode=="+mode);
		
		this.mode=mode;
		
		// Each helper holds its own mode, so all three must be updated here or they would keep
		// encrypting with the old one.
		this.stream.setMode(mode);
		this.v0plus.setMode(mode);
		this.helper.setMode(mode);
	}
	
	/**
	 * No range check is made here; ClientConnection.setMsgVersion limits the value to 0 or 1
	 * before calling this.
	 */
	protected void setMsgVersion(int msgVersion) {
		this.msgVersion = msgVersion;
		this.stream.setMsgVersion(msgVersion);
		this.v0plus.setMsgVersion(msgVersion);
	}

	public StreamHelper stream() {
		return this.stream;
	}
	
	public MessageHelper helper() {
		return this.helper;
	}
}
