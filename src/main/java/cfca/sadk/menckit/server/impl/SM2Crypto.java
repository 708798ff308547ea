/*
 * Decrypts an SM2 ciphertext, given as an ASN.1 sequence of x, y, hash and cipher text, with the
 * recipient's private scalar. The public decrypt parses and checks the input, then computes the
 * shared point d·C1. The private decrypt XORs the cipher text with a key stream from nextKey. It
 * then compares the SM3 hash of x2, the plaintext and y2 with the stored hash. The fields carry
 * state between these steps, so one instance serves one decryption at a time.
 */
package cfca.sadk.menckit.server.impl;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.helper.SM3Digest;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.DataHelper;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

// ECIES
public class SM2Crypto {

    private SM3Digest keyHash;
    private SM3Digest datHash;

    private byte[] P2XBytes = null;
    private byte[] P2YBytes = null;

    private byte[] key = new byte[32];
    private byte keyOff = 0;
    private int ct = 1;

    /**
     * Primes keyHash with x2||y2 and datHash with x2, then restarts the counter at 1 and makes the
     * first key block. P2XBytes and P2YBytes must already be set.
     */
    private void reset() {
        this.keyHash = new SM3Digest();
        this.datHash = new SM3Digest();

        this.keyHash.update(this.P2XBytes, 0, this.P2XBytes.length);
        this.keyHash.update(this.P2YBytes, 0, this.P2YBytes.length);

        this.datHash.update(this.P2XBytes, 0, this.P2XBytes.length);

        this.ct = 1;
        this.nextKey();
    }

    /**
     * Each 32-byte block is SM3 over keyHash's x2||y2 input plus the counter as 4 big-endian
     * bytes. The first block uses 00 00 00 01 and the second 00 00 00 02.
     */
    private void nextKey() {
        SM3Digest sm3keycur = new SM3Digest(this.keyHash);
        sm3keycur.update((byte) (this.ct >> 24 & 0xff));
        sm3keycur.update((byte) (this.ct >> 16 & 0xff));
        sm3keycur.update((byte) (this.ct >> 8 & 0xff));
        sm3keycur.update((byte) (this.ct & 0xff));
        sm3keycur.doFinal(this.key, 0);
        this.keyOff = 0;
        this.ct++;
    }

    public byte[] decrypt(byte[] userD, byte[] encryptData) throws MenckitException {
        Args.notNull(userD, "userD");
        if (encryptData == null) {
            throw new MenckitException(Errcode.sm2DecryptFailed, "encryptData==null");
        }

        try {// ECIES
            ASN1Sequence asn1Node = ASN1Sequence.getInstance(encryptData);
            if (asn1Node.size() != 4) {
                throw new MenckitException(Errcode.sm2DecryptFailed, "asn1Node!=4");
            }

            BigInteger pubX, pubY;
            pubX = BigIntegers.formatXYRS(ASN1Integer.getInstance(asn1Node.getObjectAt(0))).getPositiveValue();
            pubY = BigIntegers.formatXYRS(ASN1Integer.getInstance(asn1Node.getObjectAt(1))).getPositiveValue();

            // Off-curve C1 values are refused before the private scalar is used.
            ECPoint c1 = SM2Params.sm2ParameterSpec.getCurve().createPoint(pubX, pubY);

            // check c1 off-curve
            if (!c1.isValid()) {
                throw new MenckitException(Errcode.sm2DecryptFailed, "c1 invalid");
            }

            // Both coordinates of the shared point are written as 32 unsigned bytes, so the hash
            // and key-stream inputs have a fixed width.
            ECPoint P2 = c1.multiply(new BigInteger(1, userD)).normalize();

            this.P2XBytes = BigIntegers.asUnsignedByteArray(32, P2.getXCoord().toBigInteger());
            this.P2YBytes = BigIntegers.asUnsignedByteArray(32, P2.getYCoord().toBigInteger());

            byte[] hashValue = DEROctetString.getInstance(asn1Node.getObjectAt(2)).getOctets();
            if (hashValue.length != 32) {
                throw new MenckitException(Errcode.sm2DecryptFailed, "hashLength invalid");
            }

            byte[] cipherData = DEROctetString.getInstance(asn1Node.getObjectAt(3)).getOctets();

            return decrypt(P2, cipherData, hashValue);
        } finally {
            // userD is cleared on every exit, including failures.
            DataHelper.clear(userD);
        }
    }


    private final byte[] decrypt(ECPoint P2, byte[] encryptedBytes, byte[] hashValue) throws MenckitException {
        this.reset();

        byte[] decryptResult = encryptedBytes.clone();
        for (int i = 0; i < decryptResult.length; i++) {
            // A 40-byte cipher text uses all of block 1 for bytes 0 to 31, then bytes 0 to 7 of
            // block 2 for bytes 32 to 39.
            if (this.keyOff == this.key.length) {
                this.nextKey();
            }
            decryptResult[i] ^= this.key[this.keyOff++];
        }

        this.datHash.update(decryptResult, 0, decryptResult.length);
        byte[] hashValueAct = new byte[32];
        this.dofinal(hashValueAct);
        // An empty cipher text still goes through this check. The plaintext is returned only when
        // the hashes match.
        if (!Arrays.areEqual(hashValueAct, hashValue)) {// 不相等抛异常
            throw new MenckitException(Errcode.sm2DecryptFailed, "SM2Decrypt failed: invalid hashValue");
        }
        return decryptResult;
    }

    private void dofinal(byte[] C2Hash) {
        this.datHash.update(this.P2YBytes, 0, this.P2YBytes.length);
        this.datHash.doFinal(C2Hash, 0);
        this.reset();
    }

}
