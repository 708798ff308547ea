/*
 * Performs SM2 public-key encryption toward one fixed recipient point. The constructor checks the
 * point and calls regen, which draws an ephemeral key pair: its public point becomes C1, and the
 * recipient key multiplied by the ephemeral scalar gives the shared point (x2, y2). Each encrypt
 * call rebuilds the hashes from that point, XORs the data with an SM3 counter key stream, hashes
 * x2, plaintext and y2, and returns the ASN.1 cipher. The ephemeral values are reused by every
 * encrypt until regen runs again, and all of this state lives in instance fields shared across
 * calls.
 */
package cfca.sadk.menckit.client.impl;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.helper.SM3Digest;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cfca.sadk.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cfca.sadk.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * SM2加密算法
 * 
 *
 */
public final class SM2Encrypt {
    /**
     * Coordinates of C1, kept as integers because ASN1SM2Cipher takes them in that form.
     */
    private BigInteger C1XCoord = null;
    private BigInteger C1YCoord = null;

    /**
     * x2 and y2 of the shared point, each padded to 32 big-endian bytes.
     */
    private byte[] P2XBytes = null;
    private byte[] P2YBytes = null;

    /**
     * The current 32-byte key-stream block; keyOff is the next unused position in it and never
     * exceeds 32.
     */
    private byte[] key = new byte[32];
    private byte keyOff = 0;

    /**
     * keyHash holds the x2||y2 prefix and is copied for each block; datHash builds the check hash
     * x2||M||y2.
     */
    private SM3Digest keyHash;
    private SM3Digest datHash;
    private int ct = 1;

    private final ECPoint userKey;
    private byte[] C1Bytes;

    /**
     * 初始化对象，此时即生成了随机数k和曲线点C1
     * 
     * @param userKey 公钥
     * @throws MenckitException 公钥无效时抛出异常
     */
    public SM2Encrypt(final ECPoint userKey) throws MenckitException {
        // A null key is rejected first, then a point that fails the curve validity check.
        if (false == Args.notNull(userKey, "userKey").isValid()) {
            throw new MenckitException(Errcode.argumentInvalid, "userKey invalid");
        }

        this.userKey = userKey;
        regen();
    }

    public void regen() {
        final AsymmetricCipherKeyPair pair = SM2Params.generators.generateKeyPair();
        final ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) pair.getPrivate();
        final ECPublicKeyParameters ecpub = (ECPublicKeyParameters) pair.getPublic();
        final BigInteger k = ecpriv.getD();

        // Normalizing gives affine coordinates, which getXCoord and getYCoord need to return the
        // real x and y.
        ECPoint c1P1 = ecpub.getQ().normalize();
        C1XCoord = c1P1.getXCoord().toBigInteger();
        C1YCoord = c1P1.getYCoord().toBigInteger();
        // C1Bytes is 64 bytes, X then Y, with no point-format prefix byte.
        C1Bytes = Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, C1XCoord),
                BigIntegers.asUnsignedByteArray(32, C1YCoord));

        ECPoint P2 = userKey.multiply(k).normalize();
        P2XBytes = BigIntegers.asUnsignedByteArray(32, P2.getXCoord().toBigInteger());
        P2YBytes = BigIntegers.asUnsignedByteArray(32, P2.getYCoord().toBigInteger());
    }

    private void reset() {
        keyHash = new SM3Digest();
        datHash = new SM3Digest();
        keyHash.update(P2XBytes, 0, P2XBytes.length);
        keyHash.update(P2YBytes, 0, P2YBytes.length);
        // Only x2 goes in here; y2 is appended after the plaintext, giving the order x2||M||y2.
        datHash.update(P2XBytes, 0, P2XBytes.length);

        ct = 1;

        // Loads the first block with ct = 1 and leaves ct at 2 for the next block.
        nextKey();
    }

    private void nextKey() {
        // Copying keyHash keeps the x2||y2 prefix intact for later blocks. The counter is appended
        // as 4 big-endian bytes, e.g. ct = 1 gives 00 00 00 01.
        SM3Digest sm3keycur = new SM3Digest(keyHash);
        sm3keycur.update((byte) (ct >> 24 & 0xff));
        sm3keycur.update((byte) (ct >> 16 & 0xff));
        sm3keycur.update((byte) (ct >> 8 & 0xff));
        sm3keycur.update((byte) (ct & 0xff));
        sm3keycur.doFinal(key, 0);
        keyOff = 0;

        ct++;
    }

    public byte[] getC1Bytes() {
        return C1Bytes;
    }
    
    public byte[] encrypt(final byte[] sourceData) throws MenckitException {
        // The copy is XORed in place, so the caller's array is left unchanged.
        byte[] data = Args.notNull(sourceData, "sourceData").clone();

        reset();

        try {
            // The check hash covers the plaintext, so it must be fed before the XOR loop changes
            // the data.
            datHash.update(data, 0, data.length);

            // For a 70-byte input, bytes 0–31 use the ct=1 block, 32–63 the ct=2 block and 64–69
            // the ct=3 block. Empty input skips the loop, giving empty ciphertext and a hash over
            // x2||y2.
            for (int i = 0; i < data.length; i++) {
                if (keyOff == key.length) {
                    nextKey();
                }
                data[i] ^= key[keyOff++];
            }

            byte[] hashValue = new byte[32];
            datHash.update(P2YBytes, 0, P2YBytes.length);
            datHash.doFinal(hashValue, 0);

            ASN1SM2Cipher c = new ASN1SM2Cipher(C1XCoord, C1YCoord, hashValue, data);
            return c.getEncoded();

        } catch (Exception e) {
            // Any failure during hashing or ASN.1 encoding is reported as sm2EncryptFailed, with
            // the cause kept.
            throw new MenckitException(Errcode.sm2EncryptFailed, "encrypt failure", e);

        }
    }
}
