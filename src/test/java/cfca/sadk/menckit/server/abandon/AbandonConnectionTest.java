/*
 * Runs an AbandonConnection server against a ClientConnection: key exchange, one message each way,
 * a connection rebuilt from getConnectionData, and two refusals.
 */
package cfca.sadk.menckit.server.abandon;

import static cfca.sadk.menckit.server.Fixtures.errcode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cfca.sadk.menckit.client.ClientConnection;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.server.Fixtures;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AbandonConnectionTest {

    @Test
    public void exchangeThenMessagesBothWays() throws Exception {
        ClientConnection client = new ClientConnection("sharkPin", Fixtures.cert());
        // One connection object holds the server's session across exchangeKey, decryptMessage and
        // encryptMessage.
        AbandonConnection server = new AbandonConnection(true);
        client.exchangeKey(server.exchangeKey(Fixtures.decryptor(), client.encryptClientRandom()));

        byte[] hello = "ClientHello".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(hello, server.decryptMessage(Fixtures.decryptor(), client.encryptMessage(hello)));
        byte[] reply = "ServerHello".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(reply, client.decryptMessage(server.encryptMessage(reply)));

        // the connection data restores the session
        AbandonConnection restored = new AbandonConnection(server.getConnectionData(), true);
        assertArrayEquals(reply, client.decryptMessage(restored.encryptMessage(reply)));

        AbandonServer helper = new AbandonServer(true);
        // The right key handle with a fresh server random is refused.
        assertEquals(Errcode.serverRandomInvalid.code, errcode(() -> helper.encryptMessage(server.getKeyHandle(),
                new cfca.sadk.menckit.server.api.ServerHelper().generateServerRandom(), reply)));
        // A connection that never exchanged keys cannot encrypt.
        assertEquals(Errcode.sessionKeyInvalid.code, errcode(() -> new AbandonConnection(true).encryptMessage(reply)));
    }
}
