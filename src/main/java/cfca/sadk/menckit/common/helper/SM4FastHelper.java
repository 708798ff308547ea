/*
 * Streams SM4 encryption and decryption over large buffers in steps of at most 65536 bytes, using
 * one array laid out by a MessagePart as an encoded header followed by a data section. CBC paths
 * use PKCS7 padding and can carry an HMAC of the plaintext keyed with the SM4 key; GCM paths rely
 * on the cipher's tag instead. Each method builds a new cipher, and for CBC a new HMac, through
 * the private factories, feeds the chunks in order and finishes with doFinal. Byte counts are then
 * checked against the sizes the MessagePart declares. Failures surface as MenckitException with
 * encrypt, decrypt or hashNotMatch codes.
 */
package cfca.sadk.menckit.common.helper;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.fastasn1.MessagePart;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.crypto.CipherParameters;
import cfca.sadk.org.bouncycastle.crypto.engines.SM4Engine;
import cfca.sadk.org.bouncycastle.crypto.macs.HMac;
import cfca.sadk.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.modes.GCMBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cfca.sadk.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cfca.sadk.org.bouncycastle.crypto.params.AEADParameters;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

public class SM4FastHelper implements SMObjectIdentifiers {

    private SM4FastHelper() {
    }

    /**
     * Returns the header bytes followed by the ciphertext in one array.
     * messagePart.getDataLength() must equal the padded ciphertext length, such as 32 for 20 input
     * bytes, or the final check fails with outputLengthInvalid.
     */
    public static byte[] encryptBySM4(byte[] sm4key, byte[] sm4Iv, byte[] sourceData, MessagePart messagePart) throws MenckitException {
        Args.lestLength(16, sm4key, "sm4key");
        Args.lestLength(16, sm4Iv, "sm4Iv");
        Args.notNull(sourceData, "sourceData");
        Args.notNull(messagePart, "messagePart");

        // When disabled, the HMac is still built but nothing is written at the HMAC offset.
        boolean withHmac = messagePart.isSourceHmacEnabled();

        byte[] headBytes = messagePart.encoded();
        // The size comes from the header's declared data length, not from sourceData, so the
        // MessagePart must be set up for this exact input.
        byte[] output = new byte[headBytes.length + messagePart.getDataLength()];
        int outputLength = headBytes.length;
        try {
            HMac mac = hmac(sm4key);

            System.arraycopy(headBytes, 0, output, 0, headBytes.length);

            PaddedBufferedBlockCipher cbc = cbcMode(sm4key, sm4Iv, true);
            int remain = sourceData.length;
            int offset = 0;
            int blockLength = 0;
            // process the data in chunks of at most 64 KiB
            while (offset < sourceData.length) {
                // 150000 bytes go in as 65536, 65536 and 18928. processBytes emits only whole
                // blocks, so outputLength advances in multiples of 16 and doFinal adds the padded
                // last block.
                blockLength = remain > 65536 ? 65536 : remain;
                outputLength += cbc.processBytes(sourceData, offset, blockLength, output, outputLength);
                if (withHmac) {
                    // The HMAC covers the plaintext in the same order the decrypt side feeds
                    // recovered plaintext, so both reach the same value.
                    mac.update(sourceData, offset, blockLength);
                }
                offset += blockLength;
                remain -= blockLength;
            }
            outputLength += cbc.doFinal(output, outputLength);
            byte[] hmacResult = null;
            if (withHmac) {
                hmacResult = new byte[mac.getMacSize()];
                mac.doFinal(hmacResult, 0);
                // Overwrites the bytes already copied at getSourceHmacOffset; that offset plus
                // getMacSize() bytes must lie inside output.
                System.arraycopy(hmacResult, 0, output, messagePart.getSourceHmacOffset(), hmacResult.length);
            }
        } catch (Exception e) {
            throw new MenckitException(Errcode.sm4EncryptFailed, "encryptBySM4 failed", e);
        }
        // Catches any mismatch between the declared data length and the bytes the cipher actually
        // produced.
        if (outputLength != output.length) {
            throw new MenckitException(Errcode.sm4EncryptFailed, "outputLengthInvalid");
        }
        return output;
    }

    /**
     * Decrypts the data section, which starts at getDataOffset, and checks the HMAC when the
     * MessagePart carries one. With none, hmacResult stays null and the null-to-null comparison
     * passes.
     */
    public static byte[] decryptBySM4(byte[] sm4key, byte[] sm4Iv, byte[] encryptData, MessagePart messagePart) throws MenckitException {
        Args.lestLength(16, sm4key, "sm4key");
        Args.lestLength(16, sm4Iv, "sm4Iv");
        Args.notNull(encryptData, "encryptData");
        Args.notNull(messagePart, "messagePart");

        int dataLength = messagePart.getDataLength();
        // CBC ciphertext must be whole 16-byte blocks.
        if (dataLength % 16 != 0) {
            throw new MenckitException(Errcode.sm4DecryptFailed, "encryptFileBySM4: dataLength==" + dataLength);
        }
        byte[] hmacResult = null;

        byte[] sourceHmac = messagePart.getSourceHmac();
        boolean withHmac = sourceHmac != null;
        HMac mac = hmac(sm4key);

        byte[] output = null;
        int outputLength = 0;
        try {
            output = new byte[messagePart.getDataLength()];

            PaddedBufferedBlockCipher cbc = cbcMode(sm4key, sm4Iv, false);
            int remain = messagePart.getDataLength();
            int offset = messagePart.getDataOffset();
            int blockLength = 0;
            int processLength = 0;
            // The loop stops only when offset reaches the end of encryptData, so the data section
            // is taken to run to the end of the array.
            while (offset < encryptData.length) {
                blockLength = remain > 65536 ? 65536 : remain;
                // On decryption the padded cipher holds back its last block until doFinal so it
                // can strip the padding. processLength counts only the plaintext released so far,
                // and only those bytes go into the HMAC.
                processLength = cbc.processBytes(encryptData, offset, blockLength, output, outputLength);
                if (withHmac) {
                    mac.update(output, outputLength, processLength);
                }
                outputLength += processLength;
                offset += blockLength;
                remain -= blockLength;
            }
            // Releases the last block minus padding, which completes the HMAC input. The result is
            // trimmed to outputLength, so 32 ciphertext bytes with 12 padding bytes give 20.
            processLength = cbc.doFinal(output, outputLength);
            if (withHmac) {
                mac.update(output, outputLength, processLength);
            }
            outputLength += processLength;
        } catch (Exception e) {
            throw new MenckitException(Errcode.sm4DecryptFailed, "decryptBySM4Failed", e);
        }

        if (withHmac) {
            hmacResult = new byte[mac.getMacSize()];
            mac.doFinal(hmacResult, 0);
        }

        // Checked before any plaintext is returned, so a mismatch yields no output; the message
        // shows both values in hex.
        if (!Arrays.equals(hmacResult, sourceHmac)) {
            String warning =
                String.format("sourceHmacAct not match(act=%s,msg=%s)", Strings.encodeHex(hmacResult), Strings.encodeHex(sourceHmac));
            throw new MenckitException(Errcode.hashNotMatch, warning);
        }
        byte[] outputResult = new byte[outputLength];
        System.arraycopy(output, 0, outputResult, 0, outputResult.length);
        return outputResult;
    }

    /**
     * The GCM variant has no HMAC. Its output is the ciphertext plus a macSize/8-byte tag, so
     * getDataLength must equal sourceData.length + macSize/8, such as 100 + 16 = 116 for macSize
     * 128.
     */
    public static byte[] encryptByGCM(byte[] sm4key, byte[] nonce, byte[] sourceData, MessagePart messagePart, int macSize, byte[] add)
        throws MenckitException {
        Args.lestLength(16, sm4key, "sm4key");
        Args.notNull(sourceData, "sourceData");
        Args.notNull(messagePart, "messagePart");

        byte[] headBytes = null;
        try {
            // Header encoding failures are reported as argumentInvalid, apart from cipher
            // failures.
            headBytes = messagePart.encoded();
        } catch (Exception e) {
            throw new MenckitException(Errcode.argumentInvalid, "messageEncodedFailed", e);
        }

        byte[] output = null;
        int outputLength = headBytes.length;

        try {
            output = new byte[headBytes.length + messagePart.getDataLength()];
            System.arraycopy(headBytes, 0, output, 0, headBytes.length);

            GCMBlockCipher gcm = gcmMode(sm4key, nonce, macSize, add, true);
            int remain = sourceData.length;
            int offset = 0;
            int blockLength = 0;
            while (offset < sourceData.length) {
                blockLength = remain > 65536 ? 65536 : remain;
                outputLength += gcm.processBytes(sourceData, offset, blockLength, output, outputLength);
                offset += blockLength;
                remain -= blockLength;
            }
            outputLength += gcm.doFinal(output, outputLength);
        } catch (Exception e) {
            throw new MenckitException(Errcode.sm4EncryptFailed, "encryptByGCMFailed", e);
        }
        if (outputLength != output.length) {
            throw new MenckitException(Errcode.sm4EncryptFailed, "outputLengthInvalid");
        }
        return output;
    }

    public static byte[] decryptByGCM(byte[] sm4key, byte[] nonce, byte[] encryptData, MessagePart messagePart, int macSize, byte[] add)
        throws MenckitException {
        Args.lestLength(16, sm4key, "sm4key");
        Args.notNull(encryptData, "encryptData");
        Args.notNull(messagePart, "messagePart");

        byte[] output = null;
        int outputLength = 0;
        try {
            // The data section holds the ciphertext and the tag, so the plaintext buffer is the
            // data length less macSize/8: 116 with macSize 128 gives 100.
            output = new byte[messagePart.getDataLength() - macSize / 8];
            GCMBlockCipher gcm = gcmMode(sm4key, nonce, macSize, add, false);
            int remain = messagePart.getDataLength();
            int offset = messagePart.getDataOffset();
            int blockLength = 0;
            while (offset < encryptData.length) {
                blockLength = remain > 65536 ? 65536 : remain;
                // In decrypt mode GCM keeps a tag-sized tail buffered, so the output written here
                // can lag the input. doFinal writes the rest and throws if the tag does not
                // verify.
                outputLength += gcm.processBytes(encryptData, offset, blockLength, output, outputLength);
                offset += blockLength;
                remain -= blockLength;
            }
            outputLength += gcm.doFinal(output, outputLength);
        } catch (Exception e) {
            throw new MenckitException(Errcode.sm4DecryptFailed, "decryptByGCMFailed", e);
        }
        // A mismatch means the declared data length disagreed with what the cipher produced.
        if (outputLength != output.length) {
            throw new MenckitException(Errcode.sm4DecryptFailed, "outputLengthInvalid");
        }
        return output;
    }

    /**
     * The HMAC is keyed with the same bytes as the SM4 key, over SM3Digest.
     */
    private static HMac hmac(byte[] sm4key) {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(sm4key));
        return mac;
    }

    /**
     * SM4-CBC with PKCS7 padding, built new per call because the cipher keeps chaining and buffer
     * state.
     */
    private static PaddedBufferedBlockCipher cbcMode(byte[] sm4key, byte[] sm4Iv, boolean forEncryption) {
        PaddedBufferedBlockCipher blockCipher = null;
        blockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());

        CipherParameters params = new ParametersWithIV(new KeyParameter(sm4key), sm4Iv);
        blockCipher.init(forEncryption, params);
        return blockCipher;
    }

    /**
     * sm4Iv is the GCM nonce and macSize is the tag length in bits.
     */
    private static GCMBlockCipher gcmMode(byte[] sm4key, byte[] sm4Iv, int macSize, byte[] add, boolean forEncryption) {
        GCMBlockCipher gcmBlockCipher = new GCMBlockCipher(new SM4Engine());
        AEADParameters aeadParameters = new AEADParameters(new KeyParameter(sm4key), macSize, sm4Iv, add);
        gcmBlockCipher.init(forEncryption, aeadParameters);
        return gcmBlockCipher;
    }

}
