/*
 * Builds server replies and decrypts client messages for a session described by one parsed
 * SeMessage. The constructor parses the message once. Its SM2 ciphertext can be read back, and its
 * GCM flag, version and key tag are reused for every reply. Each operation derives the SM4 key
 * from the client random and an optional server random, so both sides must use the same pair.
 * Decryption checks a nonce authenticator against that key first; in CBC mode it also checks an
 * HMAC of the plaintext.
 */
package cfca.sadk.menckit.server.api;

import cfca.sadk.menckit.client.impl.ClientRandom;
import cfca.sadk.menckit.common.AuthResult;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.EncryptDataResult;
import cfca.sadk.menckit.common.asn1.SeMessage;
import cfca.sadk.menckit.common.helper.SM4DataHelper;
import cfca.sadk.menckit.common.helper.SM4EncryptedHelper;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.HashHelper;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.util.Arrays;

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
		Args.notNull(serverRandom, "serverRandom");
		// The server random is encrypted under a key derived from the client random alone, and the
		// reply is marked as not carrying a server random.
		return encrypt(agreementKey(clientRandom, null), false, serverRandom);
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
		Args.notNull(sourceData, "sourceData");
		// A null serverRandom both leaves the server random out of the key derivation and marks
		// the reply as not joined with one.
		return encrypt(agreementKey(clientRandom, serverRandom), serverRandom != null, sourceData);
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
		Args.notNull(encryptData, "encryptData");
		byte[] sm4key = agreementKey(clientRandom, serverRandom);
		SeMessage clientMessage;
		try {
			// The key is derived first, so a null clientRandom is rejected before the message is
			// parsed; parse errors become msgDecodeFailed.
			clientMessage = SeMessage.getInstance(encryptData);
		} catch (Exception e) {
			throw new MenckitException(Errcode.msgDecodeFailed, "serverDecryptMessage", e);
		}
		AuthResult authResult = clientMessage.getAuthResult();
		// The authenticator is recomputed from the message nonce and this key. If it differs from
		// the stored one, the message is rejected before any decryption.
		if (!Arrays.areEqual(HashHelper.auth(authResult.getNonce(), sm4key), authResult.getNonceAuth())) {
			throw new MenckitException(Errcode.nonceInvalid, "nonceAuthFailed");
		}
		EncryptDataResult result = clientMessage.getEncryptDataResult();
		// GCM messages return the decryptor's output directly, passing the stated ICV length, with
		// no HMAC comparison.
		if (result.isEncryptByGCM()) {
			return SM4DataHelper.decryptByGCM(sm4key, result.getSm4Iv(), result.getSm4EncryptData(), result.getSm4IcvLength(), null);
		}
		byte[] decryptData = SM4DataHelper.decryptBySM4(sm4key, result.getSm4Iv(), result.getSm4EncryptData());
		// In CBC mode the HMAC is computed over the decrypted bytes using the message's own
		// version. A mismatch with the stored source HMAC rejects the plaintext.
		byte[] sourceHmac = HashHelper.hmac(decryptData, sm4key, Constants.MODE_CBC, clientMessage.getVersion());
		if (!Arrays.areEqual(sourceHmac, clientMessage.getSourceHmac())) {
			throw new MenckitException(Errcode.hashNotMatch, "sourceHmac not match");
		}
		return decryptData;
	}

	/** 协商密钥：客户端随机因子前16字节，有服务端随机因子时以其前8字节替换后8字节 */
	private static byte[] agreementKey(byte[] clientRandom, byte[] serverRandom) throws MenckitException {
		Args.notNull(clientRandom, "clientRandom");
		return ClientRandom.agreementKey(Strings.encodeBase64(clientRandom), Strings.encodeBase64(serverRandom));
	}

	/** 以本报文的模式、版本和密钥标签加密服务端报文 */
	private byte[] encrypt(byte[] sm4key, boolean serverRandomJoinin, byte[] sourceData) throws MenckitException {
		// Mode, version and key tag come from the message given to the constructor, not from the
		// data being encrypted. Replies therefore use the client message's format.
		EncryptDataResult result = this.message.getEncryptDataResult();
		int encryptMode = result.isEncryptByGCM() ? Constants.MODE_GCM : Constants.MODE_CBC;
		int msgVersion = this.message.getVersion();
		try {
			AuthResult authResult = SM4EncryptedHelper.encryptMessage(sm4key, result.getKeyTag(), sourceData, null, encryptMode, msgVersion);
			SeMessage output = new SeMessage(authResult, serverRandomJoinin, msgVersion);
			output.setKeyTag(result.getKeyTag());
			return output.encoded();
		} catch (MenckitException e) {
			throw e;
		} catch (Exception e) {
			throw new MenckitException(Errcode.msgEncryptFailed, "serverEncryptMessage", e);
		}
	}
	
}
