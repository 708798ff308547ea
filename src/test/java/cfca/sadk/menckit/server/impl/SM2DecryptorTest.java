/*
 * Loads the Fixtures key file into a PIN-built SM2Decryptor. The returned key id equals the
 * certificate's. Under that id it lists the key, opens an SM2 envelope made with the certificate's
 * public key, and removes the key. The key-file password is accepted plain or in the ENCRYPT@ form
 * that Passwords produces.
 */
package cfca.sadk.menckit.server.impl;

import static cfca.sadk.menckit.server.Fixtures.errcode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.menckit.client.impl.SM2Encrypt;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.Passwords;
import cfca.sadk.menckit.server.Fixtures;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

import java.util.Collections;

import org.junit.Test;

public class SM2DecryptorTest {

    @Test
    public void certificatesAddedListedUsedAndRemoved() throws Exception {
        SM2Decryptor decryptor = new SM2Decryptor("serverPin");
        String id = decryptor.addDecryptCert(Fixtures.sm2FileData(), Fixtures.sm2FilePass());
        assertEquals(Fixtures.cert().getKeyId(), id);
        assertEquals(Collections.singletonList(id), decryptor.listDecryptCerts());

        byte[] key = "0123456789abcdef".getBytes("UTF-8");
        // The certificate's encoded public key is decoded to a point on the SM2 curve, the form
        // SM2Encrypt takes.
        byte[] encrypted = new SM2Encrypt(SM2Params.sm2ParameterSpec.getCurve()
                .decodePoint(Fixtures.cert().getPublicKey().getEncoded())).encrypt(key);
        assertArrayEquals(key, decryptor.decryptBySM2(id, encrypted));

        assertEquals(id, decryptor.removeDecryptCert(id));
        // A second removal returns null instead of throwing.
        assertNull(decryptor.removeDecryptCert(id));
        assertTrue(decryptor.listDecryptCerts().isEmpty());
        // After removal the id is no longer known to the decryptor.
        assertEquals(Errcode.keyIdentNotFound.code, errcode(() -> decryptor.decryptBySM2(id, encrypted)));
    }

    @Test
    public void keyFilePasswordPlainOrEncrypted() throws Exception {
        String encrypted = Passwords.INSTACEN.encryptPassword(Passwords.masterKey, Fixtures.sm2FilePass());
        assertTrue(encrypted.startsWith("ENCRYPT@"));
        SM2Decryptor decryptor = new SM2Decryptor("serverPin");
        // The ENCRYPT@ password is opened with Passwords.masterKey and loads the same key.
        assertEquals(Fixtures.cert().getKeyId(), decryptor.addDecryptCert(Fixtures.sm2FileData(), encrypted));
        try {
            decryptor.addDecryptCert(Fixtures.sm2FileData(), "wrong password");
            fail("nothing thrown");
        } catch (MenckitException e) { // the key file stays out of the message, and so out of the logs
            // A wrong password fails as a key decoding error.
            assertEquals(Errcode.sm2KeyEncodedFailed.code, e.getErrCode());
            assertFalse(e.getMessage().contains(Fixtures.sm2FileData()));
        }
    }
}
