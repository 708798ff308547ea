/*
 * Server-side entry point for the message protocol, which routes work to three helpers built with
 * one serverRandom verification flag. exchangeKey runs the key exchange through the version 0
 * helper and writes the new exchange key handle into a one-element array. decryptMessage chooses
 * the version 0 or fast helper from the probed ciphertext version and writes back both the
 * exchange handle and the encryption key handle. encryptMessage chooses the helper from the
 * version stored in the encryption key handle. Platform information is kept from the first
 * exchange or decryption that supplies it.
 */
package cfca.sadk.menckit.server.api;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.fastasn1.Versions;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.RandomHelper;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.menckit.server.DataResult;
import cfca.sadk.menckit.server.ISM2Decryptor;
import cfca.sadk.menckit.server.MessageHelper;
import cfca.sadk.menckit.server.StreamHelper;
import cfca.sadk.menckit.server.helper.FastMessageHelper;
import cfca.sadk.menckit.server.helper.FastStreamHelper;
import cfca.sadk.menckit.server.helper.V0MessageHelper;
import cfca.sadk.menckit.server.impl.ServerRandom;

public class ServerHelper implements SMObjectIdentifiers {

    private PlatformInfo platformInfo = null;
    private final StreamHelper stream;
    private final MessageHelper helper;
    private final V0MessageHelper v0plus;

    /**
     * 服务器端解密对象，不校验serverRandom
     */
    public ServerHelper() {
        this(false);
    }

    /**
     * 服务器端解密对象
     *
     * @param verifyServerRandom 是否强制校验 serverRandom
     */
    public ServerHelper(boolean verifyServerRandom) {
        v0plus = new V0MessageHelper(verifyServerRandom);
        stream = new FastStreamHelper(verifyServerRandom);
        helper = new FastMessageHelper(verifyServerRandom);
    }

    /**
     * 生成随机因子 serverRandom
     *
     * @return 生成的随机因子serverRandom
     */
    public String generateServerRandom() {
        // Returns 16 random bytes, Base64-encoded. The caller keeps the value, for example on its
        // session, and passes it to exchangeKey.
        return Strings.encodeBase64(RandomHelper.genBytes(16));
    }

    /**
     * 服务器端协商会话
     *
     * @param decryptor 解密能力
     * @param serverRandom 基于serverRandom在session上管理属性
     * @param serverRandomRequest 客户端传过来的serverRandom请求
     * @param exchangeKeyHandle 连接号
     *
     * @return 服务器端协商会话后的加密返回结果
     * @throws MenckitException MenckitException
     */
    public byte[] exchangeKey(ISM2Decryptor decryptor, 
    		String serverRandom, byte[] serverRandomRequest, String[] exchangeKeyHandle) throws MenckitException {
        Args.notNull(decryptor, "decryptor");
        Args.notNull(serverRandom, "serverRandom");

        // The array is an output slot: it must have exactly one element, which is overwritten with
        // the handle from the exchange.
        if (exchangeKeyHandle == null || exchangeKeyHandle.length != 1) {
            throw new MenckitException(Errcode.argumentInvalid, "exchangeKeyHandle==null/length!=1");
        }

        DataResult outputResult = v0plus.exchangeKey(decryptor, serverRandom, serverRandomRequest);

        // Platform info stays unset until a result supplies one, so a null here lets a later call
        // fill it; once set, later values are ignored.
        if (platformInfo == null) {
            platformInfo = outputResult.getPlatform();
        }

        exchangeKeyHandle[0] = outputResult.keyHandle().getKeyHandle();

        return outputResult.getData();
    }

    /**
     * 使用解密回调解密客户端send过来的报文
     *
     * @param decryptor 解密能力
     * @param encryptedMessage 加密数据
     * @param exchangeKeyHandle 连接号
     * @param encryptionKeyHandle 加密密钥
     *
     * @return 解密结果
     * @throws MenckitException MenckitException
     */
    public byte[] decryptMessage(ISM2Decryptor decryptor, 
    		byte[] encryptedMessage, String[] exchangeKeyHandle, String[] encryptionKeyHandle) throws MenckitException {
        Args.notNull(decryptor, "decryptor");
        Args.assertLimitedEncLength(encryptedMessage, "encryptedMessage");

        // encryptionKeyHandle must be a one-element array because it receives the key-tag handle.
        // exchangeKeyHandle may be null or empty, in which case decryption runs with a null key
        // handle.
        if (encryptionKeyHandle == null || encryptionKeyHandle.length != 1) {
            throw new MenckitException(Errcode.argumentInvalid, "outputEncryptionKeyHandle==null/length!=1");
        }

        String keyHandle = format(exchangeKeyHandle);
        
        int version = Versions.probe(encryptedMessage);
        DataResult outputResult = null;
        if (version == 0) {
            outputResult = v0plus.decrypt(keyHandle, decryptor, null, encryptedMessage);
        } else {
            outputResult = helper.decrypt(keyHandle, decryptor, null, encryptedMessage);
        }

        // The exchange handle is written back only when the caller supplied a slot and the helper
        // returned a different handle.
        change(exchangeKeyHandle, outputResult.keyHandle().getKeyHandle());
        
        // This key-tag handle is the value to pass to encryptMessage as encryptionKeyHandle when
        // replying.
        encryptionKeyHandle[0] = outputResult.keyHandle().getKeyTagHandle();

        if (platformInfo == null) {
            platformInfo = outputResult.getPlatform();
        }
        
        return outputResult.getData();
    }
    
	private String format(String[] exchangeKeyHandle) {
		// A null or empty array yields null rather than failing, so a first message can be
		// decrypted without a prior handle.
		return exchangeKeyHandle == null || exchangeKeyHandle.length == 0 ? null : exchangeKeyHandle[0];
	}	
	
    /**
     * keyHandle must be non-null whenever the array has an element, because equals is called on
     * it.
     */
    private String change(String[] exchangeKeyHandle, String keyHandle) {
        if (exchangeKeyHandle != null && exchangeKeyHandle.length != 0 &&
        		!keyHandle.equals(exchangeKeyHandle[0])) {
        	exchangeKeyHandle[0] = keyHandle;
        }
        return keyHandle;
    }    

    /**
     * 服务器端加密
     *
     * @param sourceData 待加密的数据
     * @param encryptionKeyHandle 加密密钥
     *
     * @return 加密结果
     * @throws MenckitException MenckitException
     */
    public byte[] encryptMessage(byte[] sourceData, String encryptionKeyHandle) throws MenckitException {
        Args.notNull(sourceData, "sourceData");
        Args.assertLimitedSrcLength(sourceData, "sourceData");
        Args.notNull(encryptionKeyHandle, "encryptionKeyHandle");

        // The handle is parsed only to read its message version: 0 routes to v0plus and anything
        // else to the fast helper. Unlike AbandonServer, no server random match is checked here.
        ServerRandom srandom = new ServerRandom(encryptionKeyHandle);
        int version = srandom.getMsgVersion();
        byte[] outputResult = null;
        if (version == 0) {
            outputResult = v0plus.encrypt(encryptionKeyHandle, null, sourceData);
        } else {
            outputResult = helper.encrypt(encryptionKeyHandle, null, sourceData);
        }
        return outputResult;
    }

    /**
     * 返回报文中的平台信息，如果没有则返回null
     *
     * @return 平台信息
     */
    public PlatformInfo getPlatformInfo() {
        return this.platformInfo;
    }

    /**
     * 流式文件加密/解密
     *
     * @return 流式文件加密/解密
     */
    public StreamHelper stream() {
        // The same stream helper instance, created with this object's verification flag, is
        // returned on every call.
        return stream;
    }

}
