package cfca.sadk.menckit.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cfca.sadk.menckit.server.Fixtures;

import org.junit.Test;

public class PasswordsTest {

    @Test
    public void mainPrintsTheEncryptedForm() throws Exception {
        // Passwords.main writes its result to System.err, so it is captured there, and trim drops
        // the trailing line break.
        String printed = Fixtures.stderrOf(() -> {
            Passwords.main(new String[] {"Cfca+1234@Tex"});
            return null;
        }).trim();
        // The ENCRYPT@ prefix sets the encrypted form apart from a plain password, which
        // decryptPassword hands back unchanged.
        assertTrue(printed, printed.startsWith("ENCRYPT@"));
        assertEquals("Cfca+1234@Tex", Passwords.INSTACEN.decryptPassword(Passwords.masterKey, printed));
        // a plain password passes through; a wrong master key does not open an encrypted one
        assertEquals("plain", Passwords.INSTACEN.decryptPassword(Passwords.masterKey, "plain"));
        try {
            Passwords.INSTACEN.decryptPassword("other", printed);
            throw new AssertionError("opened with another master key");
        } catch (Exception expected) {
            // SM4 padding does not check out
        }
    }
}
