/*
 * Encrypts and decrypts whole files with SM4, either in CBC mode with PKCS7 padding and an
 * optional HMAC-SM3 over the plaintext, or in GCM mode. Each encrypt method first writes the
 * header encoded by the MessagePart, then streams the source in 64 KiB chunks through the cipher
 * and writes the final output after doFinal. In CBC with HMAC enabled, the encrypt method then
 * seeks back into the header and writes the MAC at the offset the MessagePart gives. Each decrypt
 * method skips to the MessagePart's data offset and streams the rest through the matching cipher.
 * CBC decryption then compares an HMAC of the recovered plaintext with the MAC the MessagePart
 * carries. Each call builds its own cipher and MAC objects through the private factory methods, so
 * calls share no state.
 */
package cfca.sadk.menckit.common.helper;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.fastasn1.MessagePart;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.DataHelper;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 主要用于SM4文件加解密
 */
public class SM4FileHelper implements SMObjectIdentifiers{
	
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private SM4FileHelper(){
	}
	
	/**
	 * SM4文件加密
	 * @param sm4key [IN]  SM4密钥
 	 * @param sm4Iv [IN] SM4向量
     * @param sourcePath [IN] 明文路径
     * @param outputPath [IN] 密文路径
     * @param messagePart [IN] 消息包对象
	 * @throws MenckitException
	 */
	public static void encryptBySM4(byte[] sm4key, byte[] sm4Iv, File sourcePath, File outputPath, MessagePart messagePart)
		throws MenckitException {
        // Keys and IVs shorter than 16 bytes, or null, fail here with a MenckitException before
        // any file is opened.
        Args.lestLength(16, sm4key, "sm4key");
		Args.lestLength(16, sm4Iv, "sm4Iv");
        Args.notNull(sourcePath, "sourcePath");
        Args.notNull(outputPath, "outputPath");
		Args.notNull(messagePart, "messagePart");

		// Whether to compute the MAC is read from the MessagePart here, while decryption decides
		// it from whether a MAC is present.
		boolean withHmac = messagePart.isSourceHmacEnabled();
		byte[] headBytes = messagePart.encoded();

		InputStream ins = null;
		RandomAccessFile out = null;
		
		try {
			// RandomAccessFile in "rw" mode does not truncate, so an old, longer file would
			// otherwise keep stale bytes past the new end.
			if (outputPath.exists()) {
                outputPath.delete();
            }
            out = new RandomAccessFile(outputPath, "rw");
            ins = new FileInputStream(sourcePath);

			// The header goes first, so the ciphertext starts at headBytes.length and the MAC slot
			// inside the header can be overwritten later.
			out.write(headBytes, 0, headBytes.length);

			HMac mac = hmac(sm4key);

            PaddedBufferedBlockCipher cbc = cbcMode(sm4key, sm4Iv, true);

			// remainLength counts down by each chunk read; the loop ends when it reaches zero or
			// when read returns no more bytes.
			long remainLength = ins.available();
			byte[] buffer = new byte[0x010000];
			// The extra 16 bytes leave room for a block the padded cipher held back from the
			// previous chunk and releases with this one.
			byte[] output = new byte[buffer.length + 16];
			int readLength = 0;
			int outputLength = 0;
			while ((readLength = ins.read(buffer, 0, buffer.length)) > 0) {
                outputLength = cbc.processBytes(buffer, 0, readLength, output, 0);
				out.write(output, 0, outputLength);
				if (withHmac) {
					// The MAC covers the plaintext, not the ciphertext, so decryptBySM4 must MAC
					// what it decrypts.
					mac.update(buffer, 0, readLength);
				}
				remainLength -= readLength;
				if (remainLength <= 0) {
					break;
				}
			}

            // doFinal adds PKCS7 padding: a 20-byte file ends as 32 bytes of ciphertext, and a
            // 32-byte file as 48, because an exact multiple of 16 gets a whole block of padding.
            outputLength = cbc.doFinal(output, 0);
			if (outputLength > 0) {
				out.write(output, 0, outputLength);
			}

			byte[] hmacResult = null;
			if (withHmac) {
				hmacResult = new byte[mac.getMacSize()];
				mac.doFinal(hmacResult, 0);
				// The MAC bytes land in the header only if it reserves getMacSize() bytes at this
				// offset; otherwise they overwrite the bytes that are there.
				int offset = messagePart.getSourceHmacOffset();
				out.seek(offset);
				out.write(hmacResult, 0, hmacResult.length);
			}
		} catch(Exception e){
			 // Any I/O or cipher error is wrapped here, and outputPath may already hold a partly
			 // written file.
			 throw new MenckitException(Errcode.sm4EncryptFailed, "encryptFileBySM4 failed", e);
        } finally {
			// DataHelper.close only logs failures, so a failed close never replaces the exception
			// thrown from the try block.
			DataHelper.close(out, "encryptFileByGCM&closeFileFailed");
			DataHelper.close(ins, "encryptFileByGCM&closeFileFailed");
		}
		
	}
	
	/**
	 * SM4文件解密
	 * @param sm4key [IN] 解密SM4密钥
 	 * @param sm4Iv [IN] SM4向量
     * @param encryptPath [IN]密文路径
     * @param outputPath[IN] 明文路径
     * @param messagePart[IN] 消息包对象
	 * @throws MenckitException
	 */
	public static void decryptBySM4(byte[] sm4key, byte[] sm4Iv, File encryptPath, File outputPath, MessagePart messagePart)
		throws MenckitException {
		Args.lestLength(16, sm4key, "sm4key");
        Args.lestLength(16, sm4Iv, "sm4Iv");
        Args.notNull(encryptPath, "encryptPath");
        Args.notNull(outputPath, "outputPath");
		Args.notNull(messagePart, "messagePart");

		int dataLength = messagePart.getDataLength();
		
		// CBC ciphertext with PKCS7 padding is always a whole number of blocks, so 48 passes and
		// 50 is rejected before any file is opened.
		if (dataLength % 16 != 0) {
			throw new MenckitException(Errcode.sm4DecryptFailed, "encryptFileBySM4: dataLength=="+dataLength);
		}
		int starter = messagePart.getDataOffset();
		byte[] hmacResult = null;
		byte[] sourceHmac = messagePart.getSourceHmac();
		// A MAC is checked only when the MessagePart carries one; with none, both sides stay null
		// at the comparison below.
		boolean withHmac = sourceHmac != null;
		HMac mac = hmac(sm4key);
		InputStream ins = null;
		RandomAccessFile out = null;
		
		try {
			if (outputPath.exists()) {
                outputPath.delete();
            }
            out = new RandomAccessFile(outputPath, "rw");
            ins = new FileInputStream(encryptPath);
            // Reading starts past the header and then runs to the end of the file; dataLength is
            // used only for the block check above.
            ins.skip(starter);
            PaddedBufferedBlockCipher cbc = cbcMode(sm4key, sm4Iv, false);
            
			byte[] buffer = new byte[0x10000];
			byte[] output = new byte[0x10000];
			int readLength = 0;

			int outputLength = 0;

			long remainLength = ins.available();
			while ((readLength = ins.read(buffer, 0, buffer.length)) > 0) {
	            outputLength = cbc.processBytes(buffer, 0, readLength, output, 0);
				out.write(output, 0, outputLength);
				if (withHmac) {
					// Only the bytes the cipher has released are fed to the MAC, so the padding
					// removed at doFinal is never included.
					mac.update(output, 0, outputLength);
				}
				remainLength -= readLength;
				if (remainLength <= 0) {
					break;
				}
			}

            // doFinal strips the padding and throws on bad padding, which surfaces as
            // sm4DecryptFailed.
            outputLength = cbc.doFinal(output, 0);
			if (outputLength > 0) {
				out.write(output, 0, outputLength);
				if (withHmac) {
					mac.update(output, 0, outputLength);
				}
			}
		} catch(Exception e){
			 throw new MenckitException(Errcode.sm4DecryptFailed, "decryptFileBySM4 failed", e);
		} finally {
			DataHelper.close(out, "decryptFileByGCM&closeFileFailed");
			DataHelper.close(ins, "decryptFileByGCM&closeFileFailed");
		}
		// The MAC is finished after the files are closed, so the plaintext is already in
		// outputPath when a mismatch is reported.
		if (withHmac) {
			hmacResult = new byte[mac.getMacSize()];
			mac.doFinal(hmacResult, 0);
		}
		// Arrays.equals treats two nulls as equal, so a message without a MAC passes this check.
		if (!Arrays.equals(hmacResult, sourceHmac)) {
			String warning = String.format("sourceHmacAct not match(act=%s,msg=%s)", Strings.encodeHex(hmacResult), Strings.encodeHex(sourceHmac));
			throw new MenckitException(Errcode.hashNotMatch,warning);
		}
	}
	
	/**
	 * SM4文件加密
	 * @param sm4key [IN] SM4密钥
	 * @param nonce [IN]  随机数
     * @param sourcePath [IN]  明文路径
     * @param outputPath [IN]  密文路径
     * @param messagePart [IN]  消息包对象
     * @param macSize [IN]  MAC长度
     * @param add [IN]  附加数据
	 * @throws MenckitException
	 */
	public static void encryptByGCM(byte[] sm4key, byte[] nonce, File sourcePath, File outputPath, MessagePart messagePart, 
			int macSize, byte[] add) throws MenckitException {
        // Only the key is checked here; nonce, macSize and add are passed straight to gcmMode.
        Args.lestLength(16, sm4key, "sm4key");
		Args.notNull(sourcePath, "sourcePath");
        Args.notNull(outputPath, "outputPath");
		Args.notNull(messagePart, "messagePart");

		byte[] headBytes = messagePart.encoded();

		InputStream ins = null;
		RandomAccessFile out = null;
		
		try {
			if (outputPath.exists()) {
                outputPath.delete();
            }
            out = new RandomAccessFile(outputPath, "rw");
            ins = new FileInputStream(sourcePath);
			
			out.write(headBytes, 0, headBytes.length);

			// macSize is in bits, as AEADParameters takes it: 128 gives a 16-byte tag.
			GCMBlockCipher gcm = gcmMode(sm4key, nonce, macSize, add,true);

			long remainLength = ins.available();
			byte[] buffer = new byte[0x010000];
			byte[] output = new byte[buffer.length + 16];
			int readLength = 0;
			int processLength = 0;
			while ((readLength = ins.read(buffer, 0, buffer.length)) > 0) {
				processLength = gcm.processBytes(buffer, 0, readLength, output, 0);
				out.write(output, 0, processLength);
				remainLength -= readLength;
				if (remainLength <= 0) {
					break;
				}
			}

			// In encryption, doFinal writes the remaining ciphertext followed by the tag, so the
			// tag ends the file.
			processLength = gcm.doFinal(output, 0);
			if (processLength > 0) {
				out.write(output, 0, processLength);
			}
		} catch(Exception e){
			 throw new MenckitException(Errcode.sm4EncryptFailed, "encryptFileByGCMFailed", e);
		} finally {
			DataHelper.close(out, "encryptFileByGCM&closeFileFailed");
			DataHelper.close(ins, "encryptFileByGCM&closeFileFailed");
		}
	}
	
	/**
	 * SM4文件解密
	 * @param sm4key [IN] SM4密钥
	 * @param nonce [IN]  SM4向量
     * @param sourcePath [IN] 密文路径，input
     * @param outputPath [IN] 明文路径，output
     * @param messagePart [IN] 消息包对象
     * @param macSize [IN] MAC长度
     * @param add [IN] 附加数据
	 * @throws MenckitException
	 */
	public static void decryptByGCM(byte[] sm4key, byte[] nonce, File sourcePath, File outputPath, MessagePart messagePart, 
			int macSize, byte[] add) throws MenckitException {
        Args.lestLength(16, sm4key, "sm4key");
        Args.notNull(sourcePath, "sourcePath");
        Args.notNull(outputPath, "outputPath");
		Args.notNull(messagePart, "messagePart");

		int starter = messagePart.getDataOffset();

		InputStream ins = null;
		RandomAccessFile out = null;
		
		try {
			if (outputPath.exists()) {
                outputPath.delete();
            }
            out = new RandomAccessFile(outputPath, "rw");
            ins = new FileInputStream(sourcePath);
            // Skips the header; everything after it, including the trailing tag, is fed to the
            // cipher.
            ins.skip(starter);
			
			GCMBlockCipher gcm = gcmMode(sm4key, nonce, macSize, add, false);

			long remainLength = ins.available();
			byte[] buffer = new byte[0x10000];
			byte[] output = new byte[0x10000];
			int readLength = 0;
			int processLength = 0;
			while ((readLength = ins.read(buffer, 0, buffer.length)) > 0) {
				processLength = gcm.processBytes(buffer, 0, readLength, output, 0);
				out.write(output, 0, processLength);
				remainLength -= readLength;
				if (remainLength <= 0) {
					break;
				}
			}

			// doFinal checks the tag and throws on mismatch, wrapped as sm4DecryptFailed, but
			// chunks already written stay in outputPath.
			processLength = gcm.doFinal(output, 0);
			if (processLength > 0) {
				out.write(output, 0, processLength);
			}
		}catch(Exception e){
			 throw new MenckitException(Errcode.sm4DecryptFailed, "decryptFileByGCMFailed", e);
		} finally {
			DataHelper.close(out, "decryptFileByGCM&closeFileFailed");
			DataHelper.close(ins, "decryptFileByGCM&closeFileFailed");
		}
	}

	/**
	 * HMAC-SM3 keyed with the SM4 key itself, giving a 32-byte MAC.
	 */
	private static HMac hmac(byte[] sm4key) {
		HMac mac = new HMac(new SM3Digest());
		mac.init(new KeyParameter(sm4key));
		return mac;
	}

	/**
	 * forEncryption selects the direction; the returned cipher is ready for processBytes and
	 * doFinal.
	 */
	private static PaddedBufferedBlockCipher cbcMode(byte[] sm4key, byte[] sm4Iv, boolean forEncryption){
		PaddedBufferedBlockCipher blockCipher = null;
		blockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
		CipherParameters params = new ParametersWithIV(new KeyParameter(sm4key),sm4Iv);
		blockCipher.init(forEncryption, params);
		return blockCipher;
	}
	
	/**
	 * add is passed as the associated data, which the tag covers but which is not written to the
	 * output.
	 */
	private static GCMBlockCipher gcmMode(byte[] sm4key, byte[] sm4Iv, int macSize, byte[] add, boolean forEncryption) {
		GCMBlockCipher gcmBlockCipher = new GCMBlockCipher(new SM4Engine());
		AEADParameters aeadParameters = new AEADParameters(new KeyParameter(sm4key), macSize, sm4Iv, add);
		gcmBlockCipher.init(forEncryption, aeadParameters);
		return gcmBlockCipher;
	}
}
