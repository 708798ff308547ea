/*
 * Keeps per-connection session state and forwards each message operation to an AbandonServer built
 * with the same verification flag. The state is a key handle, a Base64 server random and platform
 * details. exchangeKey sets the server random and the key handle. decryptMessage sends the current
 * key-tag handle and random, then replaces the handle with the one the server returns.
 * encryptMessage needs a handle from one of those steps or from the connection-data constructor.
 */
package cfca.sadk.menckit.server.abandon;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.RandomHelper;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.menckit.server.DataResult;
import cfca.sadk.menckit.server.ISM2Decryptor;
import cfca.sadk.menckit.server.KeyHandle;
import cfca.sadk.menckit.server.MessageHelper;
import cfca.sadk.menckit.server.StreamHelper;
import cfca.sadk.menckit.server.impl.ServerRandom;

public class AbandonConnection {

    private final AbandonServer server;
    private KeyHandle keyHandle = null;
    private String serverRandom = null;
    private String platformInfo = null;

    /**
     * 服务器端连接对象
     *
     * @param verifyServerRandom 校验serverRandom
     */
    protected AbandonConnection(boolean verifyServerRandom) {
        server = new AbandonServer(verifyServerRandom);
    }

    /**
     * 服务器端连接对象
     *
     * @param connectionData 连接数据
     * @param verifyServerRandom 校验serverRandom
     *
     * @throws MenckitException MenckitException
     */
    protected AbandonConnection(String connectionData, boolean verifyServerRandom) throws MenckitException {
        // Restores an earlier session. The connection data is parsed into a key handle and the raw
        // server random, which is stored Base64-encoded to match the value exchangeKey generates.
        ServerRandom random = new ServerRandom(connectionData);
        keyHandle = random.getkeyHandle();
        serverRandom = Strings.encodeBase64(random.getServerRandom());
        server = new AbandonServer(verifyServerRandom);
    }

    public String getConnectionData() {
        // The connection data handed out is the key-tag handle, the same string the restoring
        // constructor parses; it is null before any exchange.
        return getKeyHandle();
    }

    public byte[] decryptMessage(ISM2Decryptor callback, byte[] encryptData) throws MenckitException {
        DataResult dataResult = server.decryptMessage(getKeyHandle(), callback, serverRandom, encryptData);
        // The server may return a different handle after decryption, so the stored one is replaced
        // and later encryptMessage calls use it.
        keyHandle = dataResult.keyHandle();
        return dataResult.getData();
    }

    public byte[] encryptMessage(byte[] sourceData) throws MenckitException {
        if (keyHandle == null) {
            Loggings.errorLogger.error("encryptMessage failed: keyHandle==null");
            throw new MenckitException(Errcode.sessionKeyInvalid, "keyHandle==null");
        }
        return server.encryptMessage(keyHandle.getKeyTagHandle(), serverRandom, sourceData);
    }

    public byte[] exchangeKey(ISM2Decryptor callback, byte[] encryptClientRandom) throws MenckitException {
        // Each call generates a fresh 16-byte random, so every key exchange starts with a new
        // server random.
        serverRandom = Strings.encodeBase64(RandomHelper.genBytes(16));
        return exchangeKey(callback, encryptClientRandom, serverRandom);
    }

    public byte[] exchangeKey(ISM2Decryptor callback, byte[] encryptClientRandom, String serverRandom) throws MenckitException {
        if (serverRandom == null) {
            Loggings.errorLogger.error("exchangeKey failed: serverRandom==null");
            throw new MenckitException(Errcode.serverRandomInvalid, "serverRandom==null");
        }
        this.serverRandom = serverRandom;
        DataResult dataResult = server.exchangeKey(callback, serverRandom, encryptClientRandom);
        keyHandle = dataResult.keyHandle();
        // Platform info is kept from the first exchange whose result supplies one; once set, later
        // values are ignored.
        if (this.platformInfo == null) {
            this.platformInfo = dataResult.getPlatformInfo();
        }
        return dataResult.getData();
    }

    public String getKeyHandle() {
        return keyHandle == null ? null : keyHandle.getKeyTagHandle();
    }

    public String getServerRandom() {
        return serverRandom;
    }

    public String getPlatformInfo() {
        return platformInfo;
    }

    public StreamHelper stream() {
        return server.stream();
    }

    public MessageHelper message() {
        return server.helper();
    }
}
