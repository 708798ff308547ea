/*
 * Sends SM2/SM4 message operations to one of two helpers based on the message format version.
 * Version 0 goes to a V0MessageHelper and any other version to a FastMessageHelper, while key
 * exchange always uses the version 0 helper. All three helpers are created together with one
 * serverRandom verification flag. Decryption reads the version from the ciphertext itself.
 * Encryption reads it from the key handle, after checking that the server random embedded in the
 * handle matches the caller's.
 */
package cfca.sadk.menckit.server.abandon;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.fastasn1.Versions;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.server.DataResult;
import cfca.sadk.menckit.server.ISM2Decryptor;
import cfca.sadk.menckit.server.MessageHelper;
import cfca.sadk.menckit.server.StreamHelper;
import cfca.sadk.menckit.server.helper.FastMessageHelper;
import cfca.sadk.menckit.server.helper.FastStreamHelper;
import cfca.sadk.menckit.server.helper.V0MessageHelper;
import cfca.sadk.menckit.server.impl.ServerRandom;

public class AbandonServer implements SMObjectIdentifiers {

    private final StreamHelper stream;
    private final MessageHelper helper;
    private final V0MessageHelper v0plus;

    /**
     * 服务器解密对象，不校验serverRandom
     */
    protected AbandonServer() {
        this(false);
    }

    /**
     * 服务器解密对象
     *
     * @param verifyServerRandom 是否强制校验 serverRandom
     */
    protected AbandonServer(boolean verifyServerRandom) {
        v0plus = new V0MessageHelper(verifyServerRandom);
        stream = new FastStreamHelper(verifyServerRandom);
        helper = new FastMessageHelper(verifyServerRandom);
    }
    
    public DataResult decryptMessage(String keyHandle, ISM2Decryptor callback, String serverRandom, byte[] encryptData) throws MenckitException {
        Args.notNull(callback, "callback");
        // The length limit is checked before the version is probed, so oversized input is rejected
        // without being parsed.
        Args.assertLimitedEncLength(encryptData, "encryptData");
        int version = Versions.probe(encryptData);
        DataResult outputResult = null;
        if (version == 0) {
            outputResult = v0plus.decrypt(keyHandle, callback, serverRandom, encryptData);
        } else {
            outputResult = helper.decrypt(keyHandle, callback, serverRandom, encryptData);
        }
        return outputResult;
    }

    public byte[] encryptMessage(String keyHandle, String serverRandom, byte[] sourceData) throws MenckitException {
        Args.notNull(keyHandle, "keyHandle");
        Args.notNull(sourceData, "sourceData");
        Args.assertLimitedSrcLength(sourceData, "sourceData");
        // The key handle is parsed to get its embedded server random and message version. On a
        // mismatch, the parsed object is cleared before the exception is thrown.
        ServerRandom srandom = new ServerRandom(keyHandle);
        if (!srandom.matchServerRandom(serverRandom)) {
            srandom.clear();
            Loggings.errorLogger.error("encryptMessageBySM4 failed: serverRandom not match->keyHandle={}, serverRandom={}", keyHandle, serverRandom);
            throw new MenckitException(Errcode.serverRandomInvalid, "erverRandom not match");
        }
        // The version stored in the handle chooses the helper: 0 selects v0plus and any other
        // value selects the fast helper, whatever the source data contains.
        int version = srandom.getMsgVersion();
        byte[] outputResult = null;
        if (version == 0) {
            outputResult = v0plus.encrypt(keyHandle, serverRandom, sourceData);
        } else {
            outputResult = helper.encrypt(keyHandle, serverRandom, sourceData);
        }
        return outputResult;
    }

    public DataResult exchangeKey(ISM2Decryptor callback, String serverRandom, byte[] encryptClientRandom) throws MenckitException {
        // Key exchange is delegated only to the version 0 helper, with no version probing.
        return v0plus.exchangeKey(callback, serverRandom, encryptClientRandom);
    }

    public StreamHelper stream() {
        return stream;
    }

    public MessageHelper helper() {
        return helper;
    }

}
