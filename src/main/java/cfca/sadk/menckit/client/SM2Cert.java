/*
 * Holds the server's SM2 public key, an optional X509 certificate, and a hex key id, built from
 * either a raw hex key or a certificate. On the raw-key path, the hex is decoded, its length must
 * be 64 or 65 bytes, and the id is a SHA-1 of the key bytes. On the certificate path, the id is
 * the certificate's subject key identifier. Parse and key errors are logged and rethrown as
 * certInvalid. Date checking only logs, and toString is computed once and cached.
 */
package cfca.sadk.menckit.client;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.menckit.common.Environment;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sadk.org.bouncycastle.crypto.digests.SHA1Digest;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.PublicKey;
import java.util.Date;

/** 配置服务端公钥证书的实体类 */
public class SM2Cert {
	
	/**
	 * These fields are package-private so classes in this package can read the key and certificate
	 * directly.
	 */
	final PublicKey pubkey;
	final X509Cert cert;
	
	/**
	 * Holds either the hex subject key identifier from the certificate or a 40-character hex SHA-1
	 * of the raw key.
	 */
	final String keyId;
	
	/**
	 * 根据服务端公钥的16进制编码字符串（64或65字节），构建服务端公钥对象。
	 * 
	 * @param hexpubkey 服务端公钥16进制字符串
	 */
	public SM2Cert(String hexpubkey) throws MenckitException {
		// The encoding is validated once here before the key and id are derived from it; cert
		// stays null, so validate does nothing and isFromCFCA returns true.
		byte[] encoding=encodeKeyBytes(hexpubkey);
		
		this.cert=null;
		this.pubkey=keyFrom(encoding);
		this.keyId=keyIdFrom(encoding);
		
		Environment environment=Environment.INSTANCE;
		 Loggings.runtimeLogger.info(
				"MenckitClient: {}",
				environment.PLATFORM);
		Loggings.systemLogger.info(
				"MenckitClient: cert={}",
				this);
	}
	
	/**
	 * 根据服务端证书字节数组，构建服务端公钥证书对象。
	 * 
	 * @param certBytes 服务端证书字节数组
	 */
	public SM2Cert(byte[] certBytes) throws MenckitException {
		// The bytes are parsed into an X509Cert first; a parse failure surfaces as certInvalid.
		this(from(certBytes));
	}
	
	/**
	 * 根据服务端公钥证书的cfca.sadk.x509.certificate.X509Cert，构造服务端公钥证书对象。
	 * 
	 * @param sm2Cert 服务端X509证书
	 */
	public SM2Cert(X509Cert sm2Cert) throws MenckitException {
		this.cert=Args.notNull(sm2Cert, "sm2Cert");
		
		this.keyId=keyIdFrom(sm2Cert);
		this.pubkey=keyFrom(sm2Cert);
		
		Environment environment=Environment.INSTANCE;
		 Loggings.runtimeLogger.info(
				"MenckitClient: {}",
				environment.PLATFORM);
		Loggings.systemLogger.info(
				"MenckitClient: cert={}",
				this);
	}
	
	/** SM2公钥 */
	public PublicKey getPublicKey() throws PKIException {
		return pubkey;
	}
	
	/** 宽松的证书有效期校验 */
	public void validate() {
		// An expired or not-yet-valid certificate is only logged as an error, never thrown, so
		// callers keep working.
		if(cert!=null){
			Date nowTime = new Date();
			if (nowTime.before(cert.getNotBefore()) || nowTime.after(cert.getNotAfter()))
			Loggings.runtimeLogger.error(
				"certDateInvalid: {}", this);
		}
	}
	
	/** 公钥指纹，返回16进制字符串 */
	public String getKeyId() {
		return keyId;
	}
	
	/** 验证证书颁发者为CFCA */
	public boolean isFromCFCA() {
		// With no certificate this returns true; otherwise it does a case-insensitive substring
		// match, so any issuer text containing "cfca" passes.
		return cert==null || cert.getIssuer().toUpperCase().contains("CFCA");
	}
	
	/** 获取证书的pubkey.identifier */
	private static String keyIdFrom(X509Cert cert) throws MenckitException {
		SubjectKeyIdentifier id; try{
			id = cert.getSubjectKeyIdentifier();
		}catch(Exception e){
			Loggings.errorLogger.error(
					"keyIdentifierInvalid");
			throw new MenckitException(Errcode.certInvalid,
					"keyIdentifierInvalid");
		}
		// A certificate without a subject key identifier fails here with argumentInvalid.
		if(id==null) throw new MenckitException(Errcode.argumentInvalid);
		return Strings.encodeHex(id.getKeyIdentifier());
	}
	
	/** 从证书获取公钥 */
	private static PublicKey keyFrom(X509Cert cert) throws MenckitException {
		try {
			return cert.getPublicKey();
		}catch(Exception e){
			Loggings.errorLogger.error(
					"certInvalid/pubkeyInvalid",e);
			throw new MenckitException(Errcode.certInvalid,
					"certInvalid/pubkeyInvalid", e);
		}
	}
	
	private static X509Cert from(byte[] certBytes) throws MenckitException {
		Args.notNull(certBytes, "certBytes");
		try {
			return new X509Cert(certBytes);
		}catch(Exception e){
			Loggings.errorLogger.error(
					"certInvalid", e);
			throw new MenckitException(Errcode.certInvalid,
					"certInvalid", e);
		}
	}
	/** 获取公钥 */
	private static PublicKey keyFrom(byte[] encoding) throws MenckitException {
		try {
			return new SM2PublicKey(encoding);
		}catch(Exception e){
			Loggings.errorLogger.error(
					"pubkeyInvalid: "+Strings.encodeHex(encoding),e);
			throw new MenckitException(Errcode.certInvalid,
					"pubkeyInvalid", e);
		}
	}
	/** 获取公钥字节编码  */
	private static byte[] encodeKeyBytes(String hexpubkey) throws MenckitException {
		Args.notNull(hexpubkey, "hexpubkey");
		
		byte[] keybytes;
		keybytes=Strings.decodeHex(hexpubkey);
		// 64 bytes are the bare coordinates; 65 bytes include a leading prefix byte. A null result
		// from decoding is rejected too.
		if(keybytes==null || (keybytes.length!=64 && keybytes.length!=65)){
			Loggings.errorLogger.error(
				"GenerateRecipientIdentifier failed: keyId==null");
			throw new MenckitException(Errcode.certInvalid,
				"hexpubkey==null/length!=64/65");
		}
		
		return keybytes;
	}
	/** 获取公钥id：对未压缩格式公钥（补齐0x04前缀）计算SHA1 */
	private static String keyIdFrom(byte[] keybytes) throws MenckitException {
		Args.notNull(keybytes, "keybytes");
		
		if(keybytes==null || (keybytes.length!=64 && keybytes.length!=65)){
			Loggings.errorLogger.error(
				"GenerateRecipientIdentifier failed: keyId==null");
			throw new MenckitException(Errcode.certInvalid,
				"hexpubkey==null/length!=64/65");
		}
		
		byte[] keyIdData = new byte[20];
		SHA1Digest sha1 = new SHA1Digest();
		// For a 64-byte key, 0x04 is hashed first, so the digest covers 65 bytes; a 65-byte input
		// is hashed as given, without checking its first byte.
		if (keybytes.length == 64) {
			sha1.update((byte)0x04);
		}
		sha1.update(keybytes, 0, keybytes.length);
		sha1.doFinal(keyIdData, 0);
		
		return Strings.encodeHex(keyIdData);
	}
	
	/**
	 * Built on first toString call and reused; %tF prints the validity dates as year-month-day.
	 */
	private String detail=null;
	@Override
	public String toString(){
		if(detail==null){
			if(cert!=null) detail=String.format(
				"SM2Cert[kid=%s, sn=%s; dn=%s; ca=%s; validate=%tF&%tF]",
				keyId, cert.getStringSerialNumber(),
				cert.getSubject(), cert.getIssuer(),
				cert.getNotBefore(), cert.getNotAfter());
			else detail=String.format(
				"SM2Cert[kid=%s]",
				keyId);
		}
		return detail;
	}
}
