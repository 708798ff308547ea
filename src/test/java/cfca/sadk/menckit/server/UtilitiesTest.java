/*
 * Checks the SM2 and HMAC helpers with freshly generated SM2 key pairs. Client-side SM2Encrypt
 * output must open with server-side SM2Crypto, and fail once a byte is flipped. SM2Format must
 * turn the ASN.1 ciphertext into raw C1C3C2 and C1C2C3 byte layouts. HmacUtil must give the same
 * MAC on a byte array and on a stream, equal to HashHelper's. All tests share the 100 bytes the
 * instance initializer fills.
 */
package cfca.sadk.menckit.server;

import static cfca.sadk.menckit.server.Fixtures.errcode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cfca.sadk.menckit.client.impl.SM2Encrypt;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.api.HmacUtil;
import cfca.sadk.menckit.common.util.HashHelper;
import cfca.sadk.menckit.server.impl.SM2Crypto;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class UtilitiesTest {

    private final byte[] data = new byte[100]; // more than one SM3 block of key stream

    {
        // The fixed seed 3 gives the same data each run.
        new java.util.Random(3).nextBytes(data);
    }

    /**
     * Encrypts data to the pair's public point Q.
     */
    private byte[] encrypted(AsymmetricCipherKeyPair pair) throws Exception {
        return new SM2Encrypt(((ECPublicKeyParameters) pair.getPublic()).getQ()).encrypt(data);
    }

    @Test
    public void sm2EncryptOpensWithSm2Crypto() throws Exception {
        AsymmetricCipherKeyPair pair = SM2Params.generators.generateKeyPair();
        // The private scalar d as exactly 32 unsigned bytes. Each decrypt gets its own copy, so
        // whatever decrypt does with its key array leaves d as it was for the second call.
        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
        byte[] encrypted = encrypted(pair);
        assertArrayEquals(data, new SM2Crypto().decrypt(d.clone(), encrypted));

        // Flipping the last byte of the DER ciphertext makes decryption fail with
        // sm2DecryptFailed.
        encrypted[encrypted.length - 1] ^= 1;
        assertEquals(Errcode.sm2DecryptFailed.code, errcode(() -> new SM2Crypto().decrypt(d.clone(), encrypted)));
    }

    @Test
    public void sm2FormatLayouts() throws Exception {
        byte[] encrypted = encrypted(SM2Params.generators.generateKeyPair());
        // The reference C3 is element 2 of the DER sequence.
        byte[] c3 = ASN1OctetString.getInstance(ASN1Sequence.getInstance(encrypted).getObjectAt(2)).getOctets();
        byte[] c1c3c2 = SM2Format.formatToRawC1C3C2(encrypted);
        byte[] c1c2c3 = SM2Format.formatToRawC1C2C3(encrypted);
        // 96 + 100 = 196 bytes: a 64-byte C1, a 32-byte C3, and a C2 as long as data. Both layouts
        // start with C1; C3 sits at 64..96 in one and after C2 in the other.
        assertEquals(96 + data.length, c1c3c2.length);
        assertArrayEquals(Arrays.copyOfRange(c1c3c2, 0, 64), Arrays.copyOfRange(c1c2c3, 0, 64));
        assertArrayEquals(c3, Arrays.copyOfRange(c1c3c2, 64, 96));
        assertArrayEquals(c3, Arrays.copyOfRange(c1c2c3, 64 + data.length, c1c2c3.length));
        assertArrayEquals(Arrays.copyOfRange(c1c3c2, 96, c1c3c2.length), Arrays.copyOfRange(c1c2c3, 64, 64 + data.length));

        ASN1Sequence full = ASN1Sequence.getInstance(encrypted);
        // Only the first three elements of the sequence are kept, a form the formatter refuses, as
        // it refuses null.
        byte[] three = new DERSequence(new cfca.sadk.org.bouncycastle.asn1.ASN1Encodable[] {
                full.getObjectAt(0), full.getObjectAt(1), full.getObjectAt(2)}).getEncoded();
        assertEquals(Errcode.argumentInvalid.code, errcode(() -> SM2Format.formatToRawC1C3C2(three)));
        assertEquals(Errcode.argumentInvalid.code, errcode(() -> SM2Format.formatToRawC1C2C3(null)));
    }

    @Test
    public void hmacOnBytesAndStream() throws Exception {
        byte[] key = new byte[16];
        // A 16-byte all-zero key; a 15-byte key and a null input are both refused below.
        byte[] mac = HmacUtil.hmac(data, key);
        assertArrayEquals(mac, HmacUtil.hmac(new ByteArrayInputStream(data), key));
        // HashHelper with MODE_CBC and 1 gives the same MAC as HmacUtil.
        assertArrayEquals(HashHelper.hmac(data, key, Constants.MODE_CBC, 1), mac);
        assertEquals(Errcode.argumentInvalid.code, errcode(() -> HmacUtil.hmac(data, new byte[15])));
        assertEquals(Errcode.argumentInvalid.code, errcode(() -> HmacUtil.hmac((byte[]) null, key)));
    }
}
