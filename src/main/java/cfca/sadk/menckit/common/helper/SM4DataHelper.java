/*
 * Static SM4 helpers that encrypt or decrypt a whole byte array in one call, either in CBC mode
 * with PKCS7 padding or in GCM mode with an authentication tag. Each public method checks its
 * arguments and builds a newly initialised cipher through cbcMode or gcmMode. It feeds all the
 * input in one processBytes call, finishes with doFinal, and wraps any failure in a
 * MenckitException carrying an encrypt or decrypt error code. No cipher object is kept between
 * calls, so the methods share no state.
 */
package cfca.sadk.menckit.common.helper;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import cfca.sadk.org.bouncycastle.crypto.engines.SM4Engine;
import cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.modes.GCMBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.params.AEADParameters;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;

public class SM4DataHelper implements SMObjectIdentifiers {

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private SM4DataHelper() {
    }

    /**
     * Decrypts CBC ciphertext and strips the PKCS7 padding. The output buffer is sized to the
     * ciphertext, since plaintext is never longer, and is then trimmed to the count that
     * processBytes plus doFinal report: 32 ciphertext bytes whose last block carries 12 padding
     * bytes give 20 bytes.
     */
    public static byte[] decryptBySM4(byte[] sm4key, byte[] sm4Iv, byte[] encryptData) throws MenckitException {
        Args.lestLength(16, sm4key, "sm4key");
        Args.lestLength(16, sm4Iv, "sm4Iv");
        Args.notNull(encryptData, "encryptData");
        // CBC ciphertext is a whole number of 16-byte SM4 blocks, so other lengths are rejected
        // with sm4LengthInvalid before any cipher is built.
        if (encryptData.length % 16 != 0) {
            throw new MenckitException(Errcode.sm4LengthInvalid, "encryptLength invalid");
        }
        try {
            PaddedBufferedBlockCipher cbcBlockCipher = cbcMode(sm4key, sm4Iv, false);
            byte[] output = new byte[encryptData.length];
            int length = cbcBlockCipher.processBytes(encryptData, 0, encryptData.length, output, 0);
            // doFinal writes the last block minus its padding and throws on bad padding, which the
            // catch reports as sm4DecryptFailed.
            length = length + cbcBlockCipher.doFinal(output, length);
            byte[] decryptResult = new byte[length];
            System.arraycopy(output, 0, decryptResult, 0, decryptResult.length);
            return decryptResult;
        } catch (Exception e) {
            throw new MenckitException(Errcode.sm4DecryptFailed, "decryptByCBC failed", e);
        }
    }

    /**
     * Returns CBC ciphertext padded to a multiple of 16: getOutputSize gives 32 for a 20-byte
     * input and also 32 for a 16-byte input, because a full padding block is added.
     */
    public static byte[] encryptBySM4(byte[] sm4key, byte[] sm4Iv, byte[] sourceData) throws MenckitException {
        Args.lestLength(16, sm4key, "sm4key");
        Args.lestLength(16, sm4Iv, "sm4Iv");
        try {
            PaddedBufferedBlockCipher cbcBlockCipher = cbcMode(sm4key, sm4Iv, true);
            byte[] output = new byte[cbcBlockCipher.getOutputSize(sourceData.length)];
            int length = cbcBlockCipher.processBytes(sourceData, 0, sourceData.length, output, 0);
            // The buffer is exactly getOutputSize long, so doFinal fills it and the whole array is
            // returned without trimming.
            cbcBlockCipher.doFinal(output, length);
            return output;
        } catch (Exception e) {
            throw new MenckitException(Errcode.sm4EncryptFailed, "encryptByCBC failed", e);
        }
    }

    /**
     * macSize is the tag length in bits, as AEADParameters takes it, and add is authenticated but
     * not encrypted. The result is the ciphertext followed by the tag, so 100 input bytes with
     * macSize 128 give 116 bytes.
     */
    public static byte[] encryptByGCM(byte[] sm4key, byte[] sm4Iv, byte[] sourceData, int macSize, byte[] add) throws MenckitException {
        Args.lestLength(16, sm4key, "sm4key");
        try {
            GCMBlockCipher gcmBlockCipher = gcmMode(sm4key, sm4Iv, macSize, add, true);
            byte[] output = new byte[gcmBlockCipher.getOutputSize(sourceData.length)];
            int length = gcmBlockCipher.processBytes(sourceData, 0, sourceData.length, output, 0);
            gcmBlockCipher.doFinal(output, length);
            return output;
        } catch (Exception e) {
            throw new MenckitException(Errcode.sm4EncryptFailed, "encryptByGCM failed", e);
        }
    }

    /**
     * Expects the tag appended to the ciphertext; getOutputSize subtracts it, so 116 bytes with
     * macSize 128 give 100. doFinal checks the tag against the key, nonce and add, and a mismatch
     * surfaces as sm4DecryptFailed.
     */
    public static byte[] decryptByGCM(byte[] sm4key, byte[] sm4Iv, byte[] encryptData, int macSize, byte[] add) throws MenckitException {
        Args.lestLength(16, sm4key, "sm4key");
        try {
            GCMBlockCipher gcmBlockCipher = gcmMode(sm4key, sm4Iv, macSize, add, false);
            byte[] output = new byte[gcmBlockCipher.getOutputSize(encryptData.length)];
            int length = gcmBlockCipher.processBytes(encryptData, 0, encryptData.length, output, 0);
            gcmBlockCipher.doFinal(output, length);
            return output;
        } catch (Exception e) {
            throw new MenckitException(Errcode.sm4DecryptFailed, "decryptByGCM failed", e);
        }
    }

    /**
     * A new cipher per call, because a CBC cipher carries chaining state from one block to the
     * next.
     */
    private static PaddedBufferedBlockCipher cbcMode(byte[] sm4key, byte[] sm4Iv, boolean forEncryption) {
        PaddedBufferedBlockCipher blockCipher = null;
        blockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());

        CipherParameters params = new ParametersWithIV(new KeyParameter(sm4key), sm4Iv);
        blockCipher.init(forEncryption, params);
        return blockCipher;
    }

    /**
     * sm4Iv serves as the GCM nonce and macSize is in bits.
     */
    private static GCMBlockCipher gcmMode(byte[] sm4key, byte[] sm4Iv, int macSize, byte[] add, boolean forEncryption) {
        GCMBlockCipher gcmBlockCipher = new GCMBlockCipher(new SM4Engine());
        AEADParameters aeadParameters = new AEADParameters(new KeyParameter(sm4key), macSize, sm4Iv, add);
        gcmBlockCipher.init(forEncryption, aeadParameters);
        return gcmBlockCipher;
    }

}
