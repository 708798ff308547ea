/*
 * SM3-based digest helpers that return a 32-byte result, or null when a required input is null.
 * The hmac method picks a plain digest, a keyed HMAC or an all-zero result from the mode and
 * message version.
 */
package cfca.sadk.menckit.common.util;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.helper.SM3Digest;
import cfca.sadk.org.bouncycastle.crypto.macs.HMac;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;

public class HashHelper {

	private HashHelper() {
	}

	/**
	 * 使用SM3进行Hash
	 * @param data 原始数据
	 * @param session Session 会话对象
	 */
	public static byte[] SM3HashData(byte[] data, Session session) {

		byte[] hashResult = null;
		if(null != data){
			hashResult = new byte[32];
			SM3Digest hash = new SM3Digest();
			hash.update(data, 0, data.length);
			hash.doFinal(hashResult, 0);
		}
		return hashResult;
	}
	
	/**
	 * 使用SM3进行认证
	 */
	public static byte[] auth(byte[] data, byte[] key) {

		// A plain SM3 digest of data followed by key, not an HMAC; null data or a null key gives
		// null.
		byte[] authResult = null;
		if(null != data && null != key){
			authResult = new byte[32];
			SM3Digest hash = new SM3Digest();
			hash.update(data, 0, data.length);
			hash.update(key, 0, key.length);
			hash.doFinal(authResult, 0);
		}
		return authResult;
	}

	/**
	 * 使用HMAC-SM3进行Hash（消息版本为0时为SM3摘要，GCM模式下为全零）
	 * @param data 原始数据
	 * @param key hmac密钥
	 * @param mode 加密模式
	 * @param msgVersion 消息版本号
	 */
	public static byte[] hmac(byte[] data, byte[] key, int mode, int msgVersion) {

		byte[] hmacResult = null;
		// A null key gives null even in the two cases below that never read the key.
		if(null != data && null != key){
			SM3Digest hash = new SM3Digest();
			// GCM with message version 0 yields 32 zero bytes without hashing anything.
			if(mode == Constants.MODE_GCM && msgVersion == 0){
				hmacResult = new byte[32];
			} else if(msgVersion == 0){
				hmacResult = new byte[32];
				hash.update(data, 0, data.length);
				hash.doFinal(hmacResult, 0);
			} else {
				// Any non-zero version gives HMAC-SM3 of data keyed with key.
				hmacResult = new byte[32];
				HMac mac = new HMac(hash);
				mac.init(new KeyParameter(key));
				mac.update(data, 0, data.length);
				mac.doFinal(hmacResult, 0);
			}

		}

		return hmacResult;
	}
}
