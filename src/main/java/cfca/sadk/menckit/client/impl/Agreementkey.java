/*
 * Turns the encrypted, public client and server random strings into a 16-byte agreement key.
 * agreement decrypts both factors, then reuses or builds a ClientRandom and stores it in the LRU
 * cache under two keys. agreementKey recomputes the same bytes without writing to the cache,
 * reading it only for logs. An instance reports whether a server random took part and which
 * ClientRandom holds the key.
 */
package cfca.sadk.menckit.client.impl;

import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.common.Debugger;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.LRUCache;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.Passwords;
import cfca.sadk.menckit.common.util.Strings;

public class Agreementkey
{
	/**
	 * True only when a server random was supplied and its recovered value is non-null.
	 */
	public final boolean serverRandomJoinin;

	public final ClientRandom clientRandom;

	public Agreementkey(boolean serverRandomJoinin, ClientRandom randomDataJoinin)
	{
		this.serverRandomJoinin = serverRandomJoinin;
		this.clientRandom = randomDataJoinin;
	}

	// 解密客户端公开的随机因子
	public static final String recoveryClientRandom(String sharkPin, String clientRandom) throws MenckitException
	{
		// The client random is mandatory, while the server random below is optional.
		Args.notNull(clientRandom, "clientRandom");

		try
		{
			return Passwords.INSTACEN.decryptRandom(sharkPin, clientRandom);
		}
		catch (Exception ex)
		{
			Loggings.systemLogger.error("recoveryClientRandom failed,clientRandom={}", clientRandom);
			throw new MenckitException(Errcode.clientRandomRecoveryFailed, ex);
		}
	}

	// 解密服务端公开的随机因子
	public static final String recoveryServerRandom(String sharkPin, String serverRandom) throws MenckitException
	{
		try
		{
			// A null server random means the key comes from the client random alone.
			return serverRandom == null ? null : Passwords.INSTACEN.decryptRandom(sharkPin, serverRandom);
		}
		catch (Exception ex)
		{
			Loggings.systemLogger.error("recoveryServerRandom failed,clientRandom={}", serverRandom);
			throw new MenckitException(Errcode.serverRandomRecoveryFailed, ex);
		}
	}

	// 客户端随机数和服务端随机数连接在一起，用于生成缓存键
	public static final String joinin(String clientRandom, String serverRandom)
	{
		// The cache key is built from the encrypted public strings, not the recovered data. For
		// example, "ab" and "cd" give "abcd", and "ab" with null gives "ab".
		return serverRandom == null ? clientRandom : (clientRandom + serverRandom);
	}

	// 协商密钥，并以SM2加密保存到缓存
	public static final Agreementkey agreement(LRUCache<String, ClientRandom> cacheLRU, String sharkPin,
			SM2Cert sm2Cert, String clientRandom, String serverRandom) throws MenckitException
	{
		// Both factors are recovered before the cache lookup, so a random that cannot be decrypted
		// fails even on a cache hit.
		String clientRandomData = recoveryClientRandom(sharkPin, clientRandom);
		String serverRandomData = recoveryServerRandom(sharkPin, serverRandom);

		String key = joinin(clientRandom, serverRandom);
		// On a hit, the same ClientRandom and keyTag are reused for every call with this random
		// pair.
		ClientRandom randomDataJoinin = cacheLRU.get(key);
		if(randomDataJoinin == null)
		{
			Loggings.systemLoggerx.info("encryptMessageBySM2: randomDataJoinin==null&done agreement");

			byte[] agreementKey = ClientRandom.agreementKey(clientRandomData, serverRandomData);

			randomDataJoinin = new ClientRandom(sharkPin, agreementKey, sm2Cert);
			// The same object is stored under its keyIdent (the Base64 of keyTag) and under the
			// joined random string, using two cache entries per agreement.
			cacheLRU.put(randomDataJoinin.getKeyIdent(), randomDataJoinin);
			cacheLRU.put(key, randomDataJoinin);
		}

		if(Loggings.systemLoggerx.isDebugEnabled())
		{
			try
			{
				StringBuilder builder = new StringBuilder(2048);
				builder.append("\r\n");
				builder.append("\r\n").append("agreement: keyTag=")
						.append(Strings.encodeHex(randomDataJoinin.getKeyTag()));
				builder.append("\r\n");
				Loggings.systemLoggerx.debug(builder.toString());
			}
			catch (Exception e)
			{
				Loggings.errorLogger.error("agreement debug failed", e);
			}
		}

		return new Agreementkey(serverRandomData != null, randomDataJoinin);
	}

	// 由客户端与服务端随机因子计算协商密钥
	public static final byte[] agreementKey(LRUCache<String, ClientRandom> cacheLRU, String sharkPin,
			String clientRandom, String serverRandom) throws MenckitException
	{
		String clientRandomData = recoveryClientRandom(sharkPin, clientRandom);
		String serverRandomData = recoveryServerRandom(sharkPin, serverRandom);

		// debug
		if(Loggings.systemLoggerx.isInfoEnabled())
		{
			String key = joinin(clientRandom, serverRandom);
			// This lookup only supplies the keyTag for logging; the result below never depends on
			// it.
			ClientRandom randomDataJoinin = cacheLRU.get(key);
			if(randomDataJoinin != null)
			{
				byte[] keyTag = randomDataJoinin.getKeyTag();
				Loggings.systemLoggerx.info("decryptMessageBySM4: keyTag={}, clientRandom={}",
						Debugger.dump(keyTag), randomDataJoinin);
			}
		}

		// This is the same derivation agreement uses, so the same random pair yields the same 16
		// bytes on both paths.
		byte[] agreementKey = ClientRandom.agreementKey(clientRandomData, serverRandomData);

		if(Loggings.systemLoggerx.isDebugEnabled())
		{
			try
			{
				String key = joinin(clientRandom, serverRandom);
				ClientRandom randomDataJoinin = cacheLRU.get(key);
				StringBuilder builder = new StringBuilder(2048);
				builder.append("\r\n");
				if(randomDataJoinin != null)
				{
					builder.append("\r\n").append("agreement: keyTag=")
							.append(Strings.encodeHex(randomDataJoinin.getKeyTag()));
				}
				builder.append("\r\n");
				Loggings.systemLoggerx.debug(builder.toString());
			}
			catch (Exception e)
			{
				Loggings.errorLogger.error("agreement debug failed", e);
			}
		}
		return agreementKey;
	}
}
