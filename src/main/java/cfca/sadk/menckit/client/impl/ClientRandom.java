/*
 * Holds an agreement key of at least 16 bytes in two protected forms. One form is SM2 ciphertext
 * for the recipient certificate; the other is encrypted under a per-instance random prefix joined
 * with shareKey. From the SM2 ciphertext it derives a 96-byte keyTag and its Base64 keyIdent,
 * which Agreementkey uses as a cache key. The static agreementKey method builds the 16-byte key
 * from Base64 random strings, and the SM4 methods delegate to SM4DataHelper.
 */
package cfca.sadk.menckit.client.impl;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.common.Debugger;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.helper.SM4DataHelper;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.Passwords;
import cfca.sadk.menckit.common.util.SessionLibs;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.system.SecureRandoms;

public class ClientRandom implements Cloneable
{
	/**
	 * Base64 of 24 fresh random bytes, prefixed to shareKey to form the master key. recoverKey
	 * needs the same shareKey to rebuild it.
	 */
	private final String hardcode;

	private final byte[] keyTag; // sm2 cipher C1x||C1y||hash

	private final byte[] clientRandomHidden; // agreementKey(hide)

	private final byte[] clientRandomSM2Cipher; // agreementKey(sm2)

	private final String keyIdent; // base64(keyTag)

	public ClientRandom(String shareKey, byte[] agreementKey, SM2Cert sm2RecipientCert) throws MenckitException
	{
		// The key must be at least 16 bytes, which is what agreementKey below produces.
		Args.lestLength(16, agreementKey, "agreementKey");
		Args.notNull(shareKey, "shareKey");
		Args.notNull(sm2RecipientCert, "sm2RecipientCert");

		String hardcode = Strings.encodeBase64(SecureRandoms.getInstance().genBytes(24));

		Session session = SessionLibs.INSTACE.session();

		byte[] agreementKeySM2Cipher = null;
		try
		{
			Mechanism mechanism = new Mechanism("SM2");
			// The SM2 ciphertext must parse as ASN1SM2Cipher next, because keyTag is cut from its
			// fields.
			agreementKeySM2Cipher = session.encrypt(mechanism, sm2RecipientCert.getPublicKey(), agreementKey);
		}
		catch (Exception ex)
		{
			throw new MenckitException(Errcode.clientRandomBuildFailed, "encryptAgreementKey failed", ex);
		}

		ASN1SM2Cipher cipher;

		try
		{
			cipher = ASN1SM2Cipher.getInstance(agreementKeySM2Cipher);
		}
		catch (Exception ex)
		{
			throw new MenckitException(Errcode.clientRandomBuildFailed, "AgreementKey decode failed", ex);
		}

		byte[] clientRandomHidden = null;
		try
		{
			String masterKey = hardcode + shareKey;

			// The key is encrypted and immediately decrypted. A round trip that does not return
			// the same bytes fails construction rather than storing an unrecoverable key.
			clientRandomHidden = Passwords.INSTACEN.encryptMessage(masterKey, agreementKey);
			byte[] decryptData = Passwords.INSTACEN.decryptMessage(masterKey, clientRandomHidden);

			if(!Arrays.areEqual(decryptData, agreementKey))
			{
				throw new MenckitException(Errcode.clientRandomBuildFailed, "agreementKeyHidden failed");
			}
		}
		catch (MenckitException te)
		{
			// Rethrown as is, so the round-trip mismatch keeps its own message instead of being
			// wrapped again.
			throw te;
		}
		catch (Exception ex)
		{
			throw new MenckitException(Errcode.clientRandomBuildFailed, "agreementKeyHidden failed", ex);
		}

		// Fields are assigned only after every step has succeeded, so a failed build leaves no
		// partial object.
		this.hardcode = hardcode;
		this.keyTag = decodeKeyTag(cipher);
		this.clientRandomHidden = clientRandomHidden;
		this.clientRandomSM2Cipher = agreementKeySM2Cipher;
		this.keyIdent = Strings.encodeBase64(keyTag);
	}

	public byte[] recoverKey(String shareKey) throws MenckitException
	{
		Args.notNull(shareKey, "shareKey");

		try
		{
			// Only the shareKey given at construction, joined with this instance's hardcode,
			// reproduces the master key; any other value fails as keyAgreementRecoverFailed.
			return Passwords.INSTACEN.decryptMessage(hardcode + shareKey, clientRandomHidden);
		}
		catch (Exception ex)
		{
			throw new MenckitException(Errcode.keyAgreementRecoverFailed, "clientRandomRecover failed", ex);
		}
	}

	private byte[] decodeKeyTag(ASN1SM2Cipher cipher)
	{
		// Each coordinate is left-padded to 32 bytes, so a coordinate whose positive value is 31
		// bytes still fills its full slot.
		byte[] c1X = BigIntegers.asUnsignedByteArray(32, cipher.getXCoordinate().getPositiveValue());
		byte[] c1Y = BigIntegers.asUnsignedByteArray(32, cipher.getYCoordinate().getPositiveValue());

		byte[] keyTag = new byte[96];

		System.arraycopy(c1X, 0, keyTag, 0, 32);
		System.arraycopy(c1Y, 0, keyTag, 32, 32);
		// Copies the first 32 bytes of the cipher hash into offsets 64 to 95.
		System.arraycopy(cipher.getHashValue().getOctets(), 0, keyTag, 64, 32);

		return keyTag;
	}

	public byte[] getKeyTag()
	{
		return keyTag;
	}

	public String getKeyIdent()
	{
		return keyIdent;
	}

	public byte[] getClientRandomSM2Cipher()
	{
		return clientRandomSM2Cipher;
	}

	public boolean match(byte[] keyTag) throws MenckitException
	{
		// The tag is checked against 96 bytes, the size decodeKeyTag builds, before a byte-wise
		// comparison.
		Args.notLength(96, keyTag, "keyTag");
		return Arrays.areEqual(keyTag, this.keyTag);
	}

	@Override
	public String toString()
	{
		return String.format("[keyTag=%s, id=%s]", Debugger.dump(keyTag), keyIdent);
	}

	/**
	 * 协商密钥：取客户端随机数前16字节，有服务端随机数时以其前8字节替换后8字节
	 */
	public static byte[] agreementKey(String clientRandomData, String serverRandomData) throws MenckitException
	{
		byte[] clientRandom = null;

		if(clientRandomData == null)
		{
			throw new MenckitException(Errcode.keyAgreementFailed, "clientRandomData==null");
		}

		// Malformed Base64 surfaces as keyAgreementFailed, with the field name in the message.
		clientRandom = decodeRandomData(clientRandomData, "clientRandomData");

		if(clientRandom == null || clientRandom.length < 16)
		{
			throw new MenckitException(Errcode.keyAgreementFailed, "clientRandomData invalid: " + clientRandomData);
		}

		byte[] serverRandom = decodeRandomData(serverRandomData, "serverRandomData");
		// A server random must decode to at least 16 bytes, even though only its first 8 are used.
		if(serverRandom != null && serverRandom.length < 16)
		{
			throw new MenckitException(Errcode.keyAgreementFailed, "serverRandomData invalid: " + serverRandomData);
		}

		byte[] keyBytes = new byte[16];
		// With client bytes c0..c15 and server bytes s0..s7, the key is c0..c7 followed by s0..s7;
		// without a server random, it is c0..c15. Bytes beyond the 16th are ignored.
		System.arraycopy(clientRandom, 0, keyBytes, 0, 16);
		if(serverRandom != null)
		{
			System.arraycopy(serverRandom, 0, keyBytes, 8, 8);
		}
		return keyBytes;
	}

	private static byte[] decodeRandomData(String randomData, String randomName) throws MenckitException
	{
		try
		{
			return Strings.decodeBase64(randomData);
		}
		catch (Exception e)
		{
			throw new MenckitException(Errcode.keyAgreementFailed, randomName + " invalid: " + randomData, e);
		}
	}

	public static byte[] decryptBySM4(byte[] sm4key, byte[] sm4Iv, byte[] encryptData) throws MenckitException
	{
		// Thin pass-through; padding and mode are whatever SM4DataHelper applies.
		return SM4DataHelper.decryptBySM4(sm4key, sm4Iv, encryptData);
	}

	public static byte[] encryptBySM4(byte[] sm4key, byte[] sm4Iv, byte[] sourceData) throws MenckitException
	{
		return SM4DataHelper.encryptBySM4(sm4key, sm4Iv, sourceData);
	}

}
