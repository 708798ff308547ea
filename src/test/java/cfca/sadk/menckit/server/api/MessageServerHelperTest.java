/*
 * The server side is split between MessageServerHelper and the test. The helper is built from the
 * client's output and hands out its SM2 envelope through getSM2EncryptData. The test opens that
 * envelope with the Fixtures decryptor under the certificate's key id and passes the recovered
 * bytes back. In session mode the test draws the 16-byte server random itself and must keep it for
 * every later call.
 */
package cfca.sadk.menckit.server.api;

import static cfca.sadk.menckit.server.Fixtures.errcode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cfca.sadk.menckit.client.ClientConnection;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.util.RandomHelper;
import cfca.sadk.menckit.server.Fixtures;
import cfca.sadk.menckit.server.impl.SM2Decryptor;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** A business server that decrypts the client's SM2 envelope itself. */
public class MessageServerHelperTest {

    private final SM2Decryptor outside = Fixtures.decryptor();
    private final String keyId = Fixtures.cert().getKeyId();
    private final byte[] hello = "ClientHello".getBytes(StandardCharsets.UTF_8);
    private final byte[] reply = "ServerHello".getBytes(StandardCharsets.UTF_8);

    /**
     * Opens the envelope the helper found, using the key id of the certificate the client encrypts
     * to.
     */
    private byte[] sm2Key(MessageServerHelper helper) throws Exception {
        return outside.decryptBySM2(keyId, helper.getSM2EncryptData());
    }

    @Test
    public void sessionMode() throws Exception {
        ClientConnection client = new ClientConnection("sharkPin", Fixtures.cert());
        MessageServerHelper request = new MessageServerHelper(client.encryptClientRandom());
        // The exchange envelope yields the client random used in serverEncryptRandom and
        // serverEncryptMessage.
        byte[] clientRandom = sm2Key(request);
        byte[] serverRandom = RandomHelper.genBytes(16);
        client.exchangeKey(request.serverEncryptRandom(clientRandom, serverRandom));

        byte[] message = client.encryptMessage(hello);
        MessageServerHelper helper = new MessageServerHelper(message);
        // The message's own envelope yields the key that serverDecryptMessage takes first.
        byte[] agreedKey = sm2Key(helper);
        assertArrayEquals(hello, helper.serverDecryptMessage(agreedKey, serverRandom, message));
        assertArrayEquals(reply, client.decryptMessage(helper.serverEncryptMessage(clientRandom, serverRandom, reply)));

        // The client random with a fresh server random fails as a bad nonce.
        assertEquals(Errcode.nonceInvalid.code,
                errcode(() -> helper.serverDecryptMessage(clientRandom, RandomHelper.genBytes(16), message)));
    }

    @Test
    public void nonSessionModeInCbc() throws Exception {
        ClientConnection client = new ClientConnection("sharkPin", Fixtures.cert(), Constants.MODE_CBC, false);
        byte[] message = client.encryptMessage(new byte[64]);
        MessageServerHelper helper = new MessageServerHelper(message);
        byte[] clientRandom = sm2Key(helper);
        // Non-session mode passes null for the server random in both directions.
        assertArrayEquals(new byte[64], helper.serverDecryptMessage(clientRandom, null, message));
        assertArrayEquals(reply, client.decryptMessage(helper.serverEncryptMessage(clientRandom, null, reply)));

        byte[] tampered = message.clone();
        tampered[tampered.length - 40] ^= 1;
        // The same bit flip as in SessionTest gives a hash mismatch here too.
        assertEquals(Errcode.hashNotMatch.code, errcode(() -> helper.serverDecryptMessage(clientRandom, null, tampered)));
    }
}
