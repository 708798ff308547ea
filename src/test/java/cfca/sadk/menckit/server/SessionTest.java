/*
 * Runs ServerHelper against ClientConnection end to end, with the certificate and decryptor from
 * Fixtures. It covers key exchange, messages both ways in session and non-session modes, message
 * version 0, file encryption, tampered input, mismatched randoms, certificate and length checks,
 * and the warm-up log. Server-side session state travels in the two one-element arrays
 * exchangeHandle and encryptionHandle. The server methods write into slot 0 and later calls read
 * it back. JUnit builds a fresh instance for each test, so both slots start as null.
 */
package cfca.sadk.menckit.server;

import static cfca.sadk.menckit.server.Fixtures.errcode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cfca.sadk.menckit.client.ClientConnection;
import cfca.sadk.menckit.client.MenckitClient;
import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.fastasn1.MessagePart;
import cfca.sadk.menckit.common.fastasn1.Versions;
import cfca.sadk.menckit.common.util.DataHelper;
import cfca.sadk.menckit.common.util.JVMArgs;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.menckit.server.api.ServerHelper;
import cfca.sadk.menckit.server.impl.SM2Decryptor;
import cfca.sadk.menckit.server.impl.ServerRandom;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionTest {

    private static final String PIN = "sharkPin";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The decryptor holds the key that matches Fixtures.cert(), so it can open what clients
     * encrypt to that certificate.
     */
    private final SM2Decryptor decryptor = Fixtures.decryptor();
    private final ServerHelper server = new ServerHelper(true);
    /**
     * One-element out-parameters: slot 0 takes the handle the server writes. A longer array is
     * refused, as lengthsRefused checks with new String[2].
     */
    private final String[] exchangeHandle = new String[1];
    private final String[] encryptionHandle = new String[1];

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The server draws a fresh server random, opens the client's encrypted client random with the
     * decryptor, and stores the exchange handle. The client takes the response to finish
     * agreement, and the same client is returned for chaining.
     */
    private ClientConnection exchanged(ClientConnection client) throws MenckitException {
        byte[] response = server.exchangeKey(decryptor, server.generateServerRandom(), client.encryptClientRandom(),
                exchangeHandle);
        client.exchangeKey(response);
        return client;
    }

    /**
     * Passes both arrays, so the server can read the exchange handle and write the encryption
     * handle that server.encryptMessage needs afterwards.
     */
    private byte[] serverDecrypt(byte[] message) throws MenckitException {
        return server.decryptMessage(decryptor, message, exchangeHandle, encryptionHandle);
    }

    @Test
    public void sessionModeBothWaysInGcmAndCbc() throws Exception {
        // A new client and exchange for each mode, so the two modes share no handles.
        for (int mode : new int[] {Constants.MODE_GCM, Constants.MODE_CBC}) {
            ClientConnection client = exchanged(new ClientConnection(PIN, Fixtures.cert(), mode, true));
            // Taken right after the exchange; at i = 0 the assertion below expects a changed
            // handle, and at i = 1 the same one.
            String lastHandle = exchangeHandle[0];
            for (int i = 0; i < 2; i++) {
                byte[] hello = bytes("ClientHello#" + i);
                assertArrayEquals(hello, serverDecrypt(client.encryptMessage(hello)));
                // the first message after the exchange recovers the key afresh, the next ones keep the handle
                assertEquals(i == 1, lastHandle.equals(exchangeHandle[0]));
                lastHandle = exchangeHandle[0];
                // The encryption handle records the mode: isGCMMode is true only for the GCM
                // client.
                assertEquals(mode == Constants.MODE_GCM, new ServerRandom(encryptionHandle[0]).isGCMMode());

                byte[] reply = bytes("ServerHello#" + i);
                // The server's reply needs only encryptionHandle[0], and the client opens it with
                // its own session state.
                assertArrayEquals(reply, client.decryptMessage(server.encryptMessage(reply, encryptionHandle[0])));
            }
        }
    }

    @Test
    public void nonSessionModeBothWays() throws Exception {
        // Without an exchange the first message still opens on the server, and it yields an
        // encryption handle with no server random.
        ClientConnection client = new ClientConnection(PIN, Fixtures.cert(), false);
        byte[] hello = bytes("ClientHello");
        assertArrayEquals(hello, serverDecrypt(client.encryptMessage(hello)));
        assertNull(new ServerRandom(encryptionHandle[0]).getServerRandom());
        byte[] reply = bytes("ServerHello");
        assertArrayEquals(reply, client.decryptMessage(server.encryptMessage(reply, encryptionHandle[0])));
        // A non-session connection refuses to produce a client random for key agreement.
        assertEquals(Errcode.keyAgreementFailed.code, errcode(() -> client.encryptClientRandom()));
    }

    /**
     * Sets the message version right after the two-argument constructor, before any exchange uses
     * it.
     */
    static class V0Connection extends ClientConnection {
        V0Connection(int msgVersion) throws MenckitException {
            super(PIN, Fixtures.cert());
            setMsgVersion(msgVersion);
        }
    }

    @Test
    public void messageVersion0SessionBothWays() throws Exception {
        ClientConnection client = exchanged(new V0Connection(0));
        byte[] hello = bytes("ClientHello");
        byte[] message = client.encryptMessage(hello);
        // probe reads the version from the encrypted bytes: 0 here, 1 for a default non-session
        // client below.
        assertEquals(0, Versions.probe(message));
        assertArrayEquals(hello, serverDecrypt(message));
        // The server records version 0 in the handle, and its reply from that handle still opens
        // on the client.
        assertEquals(0, new ServerRandom(encryptionHandle[0]).getMsgVersion());
        byte[] reply = bytes("ServerHello");
        assertArrayEquals(reply, client.decryptMessage(server.encryptMessage(reply, encryptionHandle[0])));

        assertEquals(1, Versions.probe(new ClientConnection(PIN, Fixtures.cert(), false).encryptMessage(hello)));
        // Version 2 is refused when it is set, which surfaces as a failed session init.
        assertEquals(Errcode.sessionInitFailed.code, errcode(() -> new V0Connection(2)));
        // 29 bytes are too short for probe to read a version.
        assertEquals(Errcode.dataLengthInvalid.code, errcode(() -> Versions.probe(new byte[29])));
    }

    @Test
    public void filesBothWaysInGcmAndCbc() throws Exception {
        // The fixed seed 7 gives the same 70000 bytes each run, more than 64 KiB (65536 bytes).
        byte[] source = new byte[70000];
        new java.util.Random(7).nextBytes(source);
        File plain = folder.newFile();
        Files.write(plain.toPath(), source);
        for (int mode : new int[] {Constants.MODE_GCM, Constants.MODE_CBC}) {
            ClientConnection client = exchanged(new ClientConnection(PIN, Fixtures.cert(), mode, true));
            File sealed = folder.newFile();
            File opened = folder.newFile();
            // The client seals with its own randoms, and the server opens with the handles,
            // filling encryptionHandle for the way back. The sealed and opened files are reused
            // for that direction and overwritten.
            client.stream().encryptFile(plain.getPath(), sealed.getPath(), client.getClientRandom(), client.getServerRandom());
            server.stream().decryptFile(sealed.getPath(), opened.getPath(), exchangeHandle, encryptionHandle, decryptor);
            assertArrayEquals(source, Files.readAllBytes(opened.toPath()));

            server.stream().encryptFile(plain.getPath(), sealed.getPath(), encryptionHandle[0]);
            client.stream().decryptFile(sealed.getPath(), opened.getPath(), client.getClientRandom(), client.getServerRandom());
            assertArrayEquals(source, Files.readAllBytes(opened.toPath()));
        }
    }

    @Test
    public void tamperedCiphertextOrNonceIsRefused() throws Exception {
        // A CBC client in non-session mode, so tampering is checked without any exchange.
        ClientConnection client = new ClientConnection(PIN, Fixtures.cert(), Constants.MODE_CBC, false);
        byte[] message = client.encryptMessage(new byte[64]);
        byte[] tampered = message.clone();
        tampered[tampered.length - 40] ^= 1; // a block before the padding: the source HMAC no longer matches
        assertEquals(Errcode.hashNotMatch.code, errcode(() -> serverDecrypt(tampered)));

        // The nonce is read from the message's parsed part, found in the raw bytes with indexOf,
        // and has one bit flipped; the server then reports a bad nonce rather than a hash
        // mismatch.
        byte[] nonce = new MessagePart(DataHelper.readPart(message)).getNonce();
        byte[] badNonce = message.clone();
        badNonce[indexOf(message, nonce)] ^= 1;
        assertEquals(Errcode.nonceInvalid.code, errcode(() -> serverDecrypt(badNonce)));
    }

    @Test
    public void sessionRandomsMustMatch() throws Exception {
        // The two-argument constructor gives a session connection, since the exchange succeeds.
        ClientConnection client = exchanged(new ClientConnection(PIN, Fixtures.cert()));
        serverDecrypt(client.encryptMessage(bytes("ClientHello")));
        byte[] joined = server.encryptMessage(bytes("ServerHello"), encryptionHandle[0]);
        // a message joined with the server random cannot be opened without it
        MenckitClient link = new MenckitClient(PIN, Fixtures.cert());
        // Given the client random but a null server random, the decrypt fails on length.
        assertEquals(Errcode.dataLengthInvalid.code, errcode(() -> link.decryptMessage(client.getClientRandom(), null, joined)));
        assertArrayEquals(bytes("ServerHello"), client.decryptMessage(joined));

        // a key agreed with another server random does not keep to the session
        String otherServerRandom = server.generateServerRandom();
        // The client random is right, but the key is agreed with a fresh server random. The
        // session held in exchangeHandle has a different one, so the server refuses it.
        byte[] stray = link.encryptMessage(client.getClientRandom(), otherServerRandom, bytes("x"));
        assertEquals(Errcode.serverRandomInvalid.code, errcode(() -> serverDecrypt(stray)));
    }

    @Test
    public void certificateNotFromCfcaIsRefused() throws Exception {
        // Four bytes are replaced in place, so "CFCA TEST" becomes "ACME TEST" with its length
        // kept and the DER still parses into an SM2Cert.
        byte[] der = Strings.decodeBase64(Fixtures.INIT.sm2CertData);
        int at = indexOf(der, bytes("CFCA TEST"));
        System.arraycopy(bytes("ACME"), 0, der, at, 4);
        SM2Cert other = new SM2Cert(der);
        assertEquals(Errcode.certLimited.code, errcode(() -> new ClientConnection(PIN, other)));
    }

    @Test
    public void lengthsRefused() throws Exception {
        ClientConnection client = new ClientConnection(PIN, Fixtures.cert());
        // A Base64 argument of the wrong length is refused before any encryption.
        assertEquals(Errcode.argumentInvalid.code, errcode(() -> client.encryptClientRandom("c2hvcnQ=")));
        // A session connection cannot encrypt a message before a key exchange.
        assertEquals(Errcode.sessionKeyInvalid.code, errcode(() -> client.encryptMessage(bytes("x"))));
        // These limits are checked by argument checks that throw IllegalArgumentException, not
        // MenckitException. 4097 bytes is above the response length exchangeKey accepts.
        assertRefused(() -> client.exchangeKey(new byte[4097]));
        // One byte past each JVMArgs limit, for plain text on encrypt and for ciphertext on
        // decrypt.
        assertRefused(() -> server.encryptMessage(new byte[JVMArgs.INSTACE.maxMessageLength() + 1], encryptionHandle[0]));
        assertRefused(() -> server.decryptMessage(decryptor, new byte[JVMArgs.INSTACE.maxEncryptedLength() + 1],
                exchangeHandle, encryptionHandle));
        assertEquals(Errcode.argumentInvalid.code,
                errcode(() -> server.exchangeKey(decryptor, server.generateServerRandom(), client.encryptClientRandom(),
                        new String[2])));
        // An 8-byte server random is refused at exchange time.
        assertEquals(Errcode.serverRandomInvalid.code,
                errcode(() -> server.exchangeKey(decryptor, Strings.encodeBase64(new byte[8]), client.encryptClientRandom(),
                        exchangeHandle)));
    }

    @Test
    public void warmUpLogsItsTime() throws Exception {
        // stderrOf captures System.err, where the loggers write, for the duration of the warm-up.
        String log = Fixtures.stderrOf(() -> {
            Initializer.main(new String[0]);
            return null;
        });
        assertTrue(log, log.contains("preloadInitTime"));
        assertTrue(log, !log.contains("preloadInitFailed"));
    }

    /** Args refuses with an IllegalArgumentException */
    static void assertRefused(org.junit.function.ThrowingRunnable call) {
        org.junit.Assert.assertThrows(IllegalArgumentException.class, call);
    }

    /**
     * A plain search for the first index where part starts in data. The labelled continue moves to
     * the next start on a mismatch; a 4-byte part in 10 bytes tries starts 0 to 6. It fails the
     * test if part is absent.
     */
    static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        throw new AssertionError("not found");
    }
}
