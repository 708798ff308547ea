/*
 * ServerRandom packs a session key, server random, join flag, cipher mode, message version and an
 * optional key tag into a KeyHandle. The handle has two string forms, and either one reads back
 * the same values. Corrupted handle strings fail with sessionKeyInvalid. The last test covers
 * checkRandom, matchServerRandom and clear.
 */
package cfca.sadk.menckit.server.impl;

import static cfca.sadk.menckit.server.Fixtures.errcode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.menckit.server.KeyHandle;

import org.junit.Test;

public class ServerRandomTest {

    /**
     * Makes byte arrays whose contents are easy to tell apart in assertions.
     */
    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        java.util.Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    @Test
    public void handleReadsBackInBothForms() throws Exception {
        byte[] keyTag = filled(96, 7);
        byte[] key = filled(16, 1);
        byte[] serverRandom = filled(20, 2); // a server random of other than 16 bytes
        // Arguments in the order the reads confirm: key tag, key, server random, join flag, CBC
        // mode, version 0.
        KeyHandle handle = new ServerRandom(keyTag, key, serverRandom, true, Constants.MODE_CBC, 0, false).getkeyHandle();

        ServerRandom plain = new ServerRandom(handle.getKeyHandle());
        ServerRandom tagged = new ServerRandom(handle.getKeyTagHandle());
        for (ServerRandom read : new ServerRandom[] {plain, tagged}) {
            assertArrayEquals(key, read.getSessionKey());
            assertArrayEquals(serverRandom, read.getServerRandom());
            assertTrue(read.serverRandomJoinin());
            assertFalse(read.isGCMMode());
            assertEquals(0, read.getMsgVersion());
            // read from a handle, it hands the same handle on
            assertEquals(handle.getKeyHandle(), read.getkeyHandle().getKeyHandle());
        }
        // Only the tagged form carries the key tag back.
        assertEquals(null, plain.getKeyTag());
        assertArrayEquals(keyTag, tagged.getKeyTag());

    }

    @Test
    public void unreadableHandleIsSessionKeyInvalid() throws Exception {
        String handle = new ServerRandom(null, filled(16, 1), null, false, Constants.MODE_GCM, 1, true)
                .getkeyHandle().getKeyHandle();
        byte[] bytes = Strings.decodeBase64(handle);
        bytes[bytes.length - 1] ^= 1;
        // A short string, non-Base64 text, a flipped last byte, and extra bytes appended are all
        // refused.
        for (String bad : new String[] {"AAAA", "not base64!", Strings.encodeBase64(bytes), handle + "AAAA"}) {
            assertEquals(bad, Errcode.sessionKeyInvalid.code, errcode(() -> new ServerRandom(bad)));
        }
    }

    @Test
    public void randomRules() throws Exception {
        byte[] serverRandom = filled(16, 9);
        byte[] lastKey = filled(16, 1);
        byte[] joined = lastKey.clone();
        // joined is the last key's first 8 bytes followed by the server random's first 8: eight
        // 0x01 bytes, then eight 0x09 bytes.
        System.arraycopy(serverRandom, 0, joined, 8, 8);
        ServerRandom random = new ServerRandom(null, joined, serverRandom, true, Constants.MODE_GCM, 1, false);
        // With the join flag, the key passes against the last key it was built from, and fails
        // against another one or when it lacks the server random bytes. Without the flag it
        // passes.
        assertTrue(random.checkRandom(lastKey));
        assertFalse(random.checkRandom(filled(16, 3)));
        assertFalse(new ServerRandom(null, lastKey, serverRandom, true, Constants.MODE_GCM, 1, false).checkRandom(lastKey));
        assertTrue(new ServerRandom(null, filled(16, 5), serverRandom, false, Constants.MODE_GCM, 1, false).checkRandom(lastKey));

        // A null server random matches, and so does the Base64 of the same bytes; other bytes do
        // not.
        assertTrue(random.matchServerRandom((String) null));
        assertTrue(random.matchServerRandom(Strings.encodeBase64(serverRandom)));
        assertFalse(random.matchServerRandom(Strings.encodeBase64(filled(16, 8))));

        random.clear();
        // clear leaves a 16-byte zero key in place.
        assertArrayEquals(new byte[16], random.getSessionKey());
    }
}
