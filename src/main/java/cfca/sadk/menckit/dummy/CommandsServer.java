/*
 * Runs an interactive console program that plays the server side of an SM2-based encrypted message
 * exchange, reading Base64 lines from standard input and printing results to standard error. Each
 * round asks for a mode, and session mode first runs a key exchange that fills exchangeKeyHandle.
 * Then each client message is decrypted with one shared decryptor, the resulting handles are
 * unpacked with ServerRandom, and the key tag is checked. A timestamped reply is encrypted under
 * the encryption handle that decryption produced. The one-element handle arrays are out-parameters
 * passed between the exchange, decrypt and encrypt calls, so their call order matters.
 */
package cfca.sadk.menckit.dummy;

import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.common.asn1.SeMessage;
import cfca.sadk.menckit.common.util.RandomHelper;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.menckit.server.api.ServerHelper;
import cfca.sadk.menckit.server.impl.SM2Decryptor;
import cfca.sadk.menckit.server.impl.ServerRandom;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.pkcs.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.util.CertUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * 服务器命令行测试程序
 * <p>
 * Example SM2 Decryptor
 */
public class CommandsServer {

	public static void main(String[] args) throws Exception {

		// The decryptor and the 16-byte server random (24 Base64 characters) are created once and
		// reused for every round and exchange in this run.
		SM2Decryptor decryptor = buildCallbackImpl();
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF8"));
		String serverRandom = Strings.encodeBase64(RandomHelper.genBytes(16));


		while (true) {

			boolean linked = false;
			while (true) {
				try {
					System.err.print("optional(0-defaultMode; 1-sessionMode)>>>>>>");
					String optional = reader.readLine();
					// A null line means standard input has ended, which is the only way the
					// program exits.
					if (optional == null) {
						return;
					}
					// Any integer other than 1 selects default mode, and non-numeric input throws,
					// prints the stack trace and prompts again.
					linked = Integer.parseInt(optional) == 1;
					System.err.println("linked: " + linked);
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ServerHelper server = new ServerHelper(true);
			String[] exchangeKeyHandle = new String[1];
			String[] encryptionKeyHandle = new String[1];
			// sessionHandle stays null in default mode, which is why the later comparison is
			// guarded by linked.
			String sessionHandle = null;
			if (linked) {
				while (true) {
					try {
						System.err.print("serverRandomRequest>>>>>>");
						String serverRandomReq = reader.readLine();
						if (serverRandomReq == null) {
							return;
						}
						byte[] serverRandomRequest = Strings.decodeBase64(serverRandomReq);
						// exchangeKey writes the new handle into exchangeKeyHandle[0]. Bad Base64
						// or a failed exchange prints the error and asks again.
						byte[] serverRandomResponse = server.exchangeKey(decryptor, serverRandom, serverRandomRequest, exchangeKeyHandle);
						System.err.println("exchangeKeyHandle: " + exchangeKeyHandle[0]);
						System.err.println("serverRandomResponse<<<<<<" + Strings.encodeBase64(serverRandomResponse));
						sessionHandle = exchangeKeyHandle[0];
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			byte[] sourceData = null;
			while (true) {
				try {
					System.err.print("clientEncryptData>>>>>>");
					String clientEncryptData = reader.readLine();
					if (clientEncryptData == null) {
						return;
					}
					// decryptMessage reads exchangeKeyHandle and fills encryptionKeyHandle[0]. It
					// may replace exchangeKeyHandle[0], so the old and new values are printed
					// next.
					byte[] clientDecryptData = server.decryptMessage(decryptor, Strings.decodeBase64(clientEncryptData), exchangeKeyHandle, encryptionKeyHandle);
					System.err.println("clientDecryptData: " + Strings.encodeBase64(clientDecryptData));
					System.err.println("clientDecryptData: " + new String(clientDecryptData, "UTF8"));
					System.err.println("exchangeKeyHandleOld: " + sessionHandle);
					System.err.println("exchangeKeyHandleNew: " + exchangeKeyHandle[0]);

					// 比较KEY
					if (linked) {
						// When the handle changed, the new one is kept so that the next message is
						// compared against it rather than against the original exchange.
						boolean comparedHandleResult = sessionHandle.equals(exchangeKeyHandle[0]);
						System.err.println("comparedHandleResult: " + comparedHandleResult);
						if (!comparedHandleResult) {
							sessionHandle = exchangeKeyHandle[0];
						}
					}
					{
						// ServerRandom parses a handle string to expose its GCM flag, client and
						// server randoms and session key for display.
						ServerRandom srandom = new ServerRandom(exchangeKeyHandle[0]);
						System.err.println(
								String.format("exchangeKeyHandleRnd: GCM=%s, CR=%s,SR=%s,KX=%s",
										srandom.isGCMMode(),
										Strings.encodeBase64(srandom.getClientRandom()),
										Strings.encodeBase64(srandom.getServerRandom()),
										Strings.encodeBase64(srandom.getSessionKey())));
					}
					{
						ServerRandom rrandom = new ServerRandom(encryptionKeyHandle[0]);
						System.err.println(
								String.format("encryptionKeyHandlex: GCM=%s, CR=%s,SR=%s,KX=%s,KeyTag=%s",
										rrandom.isGCMMode(),
										Strings.encodeBase64(rrandom.getClientRandom()),
										Strings.encodeBase64(rrandom.getServerRandom()),
										Strings.encodeBase64(rrandom.getSessionKey()),
										Strings.encodeBase64(rrandom.getKeyTag())));
					}
					// The comparison result is only printed, so a mismatch does not stop the reply
					// from being sent.
					compareKeyTag(Strings.decodeBase64(clientEncryptData), encryptionKeyHandle[0]);
					String randomData = randomData();
					sourceData = randomData.getBytes("UTF8");
					System.err.println("sourceRandomxData: " + randomData);
					byte[] serverEncryptData = server.encryptMessage(sourceData, encryptionKeyHandle[0]);
					System.err.println("serverEncryptData<<<<<<" + Strings.encodeBase64(serverEncryptData));
				} catch (Exception e) {
					// A failure on one message is printed and the loop waits for the next line,
					// keeping the handles as they were last set. This loop has no break, so it
					// runs until input ends.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Unwraps the message as SeMessage, then ContentInfo and EnvelopedData, and reads the SM2
	 * cipher from the first recipient's encrypted key only. It takes the first 96 bytes of its
	 * C1||C3||C2 output, which the code calls C1 plus C3. It returns whether these bytes equal the
	 * key tag held in the encryption handle.
	 */
	static boolean compareKeyTag(byte[] encryptData, String encryptionKeyHandle) throws Exception {

		ContentInfo contentInfo = ContentInfo.getInstance(SeMessage.getInstance(encryptData).getEncryptData());
		EnvelopedData data = EnvelopedData.getInstance(contentInfo.getContent());
		KeyTransRecipientInfo recipientInfo = KeyTransRecipientInfo.getInstance(data.getRecipientInfos().getObjectAt(0));
		ASN1SM2Cipher cipher = ASN1SM2Cipher.getInstance(recipientInfo.getEncryptedKey().getOctets());
		// C1||C3||C2
		byte[] rawC1C3C2 = cipher.getEncryptedBytes(4);
		// 取C1+C3
		byte[] keyTagReq = Arrays.copyOfRange(rawC1C3C2, 0, 96);

		// 取KeyTag
		byte[] keyTagRsp = new ServerRandom(encryptionKeyHandle).getKeyTag();

		System.err.println("keyTagReq: " + Strings.encodeHex(keyTagReq));
		System.err.println("keyTagRsp: " + Strings.encodeHex(keyTagRsp));

		boolean comparedKeyTagResult = Arrays.equals(keyTagRsp, keyTagReq);
		System.err.println("comparedKeyTagResult: " + comparedKeyTagResult);
		return comparedKeyTagResult;
	}

	static String randomData() {
		// Produces text such as "ServerHello#" followed by fourteen date-time digits and a zone
		// offset like +0800, so each reply differs.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
		return String.format("ServerHello#%s", dateFormat.format(new Date()));
	}

	/**
	 * Builds the SM2 decryptor holding the test decryption certificate.
	 */
	static SM2Decryptor buildCallbackImpl() throws Exception {
		String sm2FileData = "MIIDIAIBATBHBgoqgRzPVQYBBAIBBgcqgRzPVQFoBDBNe4z4rmAMmXcLYA4h59nf2h8h0Z8B91BKu0BLVvY9HqxUtyoqP1f3ri1Fo5Le33QwggLQBgoqgRzPVQYBBAIBBIICwDCCArwwggJhoAMCAQICBSBFeQKBMAwGCCqBHM9VAYN1BQAwXTELMAkGA1UEBhMCQ04xMDAuBgNVBAoMJ0NoaW5hIEZpbmFuY2lhbCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEcMBoGA1UEAwwTQ0ZDQSBURVNUIFNNMiBPQ0ExMTAeFw0yMTA4MDIwODQzNDlaFw0yMjA4MDIwODQzNDlaMGAxCzAJBgNVBAYTAkNOMQ4wDAYDVQQKDAVPQ0ExMTEPMA0GA1UECwwGVFBDLVMzMRUwEwYDVQQLDAxJbmRpdmlkdWFsLTIxGTAXBgNVBAMMEGJlY2xvdTAwMDAwMDAyMDUwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATaBKotB2Uo5hrHcFlg/SxbF9scsB0EXbstlu9NWhxnHlyy08EROMV0yPxuGHGI6N5V0FO1HRT0sq3kIpTAP2qgo4IBBzCCAQMwHwYDVR0jBBgwFoAUvqZ+TT18j6BV5sEvCS4sIEOzQn8wDAYDVR0TAQH/BAIwADBIBgNVHSAEQTA/MD0GCGCBHIbvKgECMDEwLwYIKwYBBQUHAgEWI2h0dHA6Ly93d3cuY2ZjYS5jb20uY24vdXMvdXMtMTUuaHRtMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly8yMTAuNzQuNDIuMy9PQ0ExMS9TTTIvY3JsMTIzMDAuY3JsMA4GA1UdDwEB/wQEAwIDODAdBgNVHQ4EFgQU4gHRss+gdI7AAQMzBmhG3cFONvswHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMAwGCCqBHM9VAYN1BQADRwAwRAIgUQ9UwAjVCvKR6tefOzBarjGPCcK9gk+LydZUTOUt6NwCID+cBqRBaDAE/eUbiZc8P0IBK10+ckB7PbNa4O4Jm9Ak";
		String sm2FilePass = "Cfca+1234@Tex";
		SM2Decryptor callback = new SM2Decryptor("<DECRYPTOR_SECRET>");
		// Registers the Base64 SM2 key container with its password, so messages encrypted to this
		// certificate can be decrypted.
		callback.addDecryptCert(sm2FileData, sm2FilePass);
		// The same container data is parsed again only to print its certificate, once as Base64
		// and once through SM2Cert.
		X509Cert cert = CertUtil.getCertFromSM2(Strings.decodeBase64(sm2FileData));
		System.err.println("mycert: " + Strings.encodeBase64(cert.getEncoded()));
		System.err.println("mycert: " + new SM2Cert(cert));
		return callback;
	}

}
