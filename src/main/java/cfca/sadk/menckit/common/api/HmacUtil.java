/*
 * Computes an HMAC over SM3 for either a byte array or an input stream, each requiring a 16-byte
 * key and returning a new 32-byte result. Both methods use the same argument checks and MAC
 * set-up. The stream variant differs only in feeding the MAC from a 64 KiB buffer until the end of
 * the stream.
 */
package cfca.sadk.menckit.common.api;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.helper.SM3Digest;
import cfca.sadk.org.bouncycastle.crypto.macs.HMac;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;

import java.io.IOException;
import java.io.InputStream;

/**
 * HmacUtils
 */
public class HmacUtil {

    /**
     * 计算数据的HMAC值(SM3)
     *
     * @param data 待HMAC的数据
     * @param key  HMAC的密钥,密钥长度为128-bit(16bytes)
     * @return 返回HMAC值(32 byte)
     * @throws MenckitException 算法库异常
     */
    public static byte[] hmac(byte[] data, byte[] key) throws MenckitException {
        if (data == null) {
            throw new MenckitException(Errcode.argumentInvalid, "data==null");
        }
        // Keys of any other length, including an empty array, are refused before the MAC is
        // created.
        if (key == null || key.length != 16) {
            throw new MenckitException(Errcode.argumentInvalid, "key==null/length!=16");
        }
        //计算HMAC
        byte[] hmacResult = new byte[32];
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        mac.doFinal(hmacResult, 0);
        return hmacResult;
    }


    /**
     * 计算数据流的HMAC值(SM3)
     *
     * @param data 待HMAC的数据流
     * @param key  HMAC的密钥,密钥长度为128-bit(16bytes)
     * @return 返回HMAC值(32 byte)
     * @throws MenckitException 算法库异常
     */
    public static byte[] hmac(InputStream data, byte[] key) throws MenckitException {
        if (data == null) {
            throw new MenckitException(Errcode.argumentInvalid, "data==null");
        }
        if (key == null || key.length != 16) {
            throw new MenckitException(Errcode.argumentInvalid, "key==null/length!=16");
        }
        //计算HMAC
        byte[] hmacResult = new byte[32];
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key));
        byte[] buffer = new byte[65536];
        int rLength = 0;
        try {
            // read may return fewer bytes than the buffer holds, so only rLength bytes are passed
            // on. The loop stops only at -1, and the stream is left open for the caller to close.
            while ((rLength = data.read(buffer, 0, buffer.length)) != -1) {
                mac.update(buffer, 0, rLength);
            }
        } catch (IOException e) {
            // An I/O failure is rethrown as readFileFailed with its cause kept, so no partial HMAC
            // is ever returned.
            throw new MenckitException(Errcode.readFileFailed, "streamReadFailed", e);
        }
        mac.doFinal(hmacResult, 0);
        return hmacResult;
    }

}
