package cfca.sadk.menckit.common.asn1;

/**
 * Object Identifier
 */
public interface SMObjectIdentifiers {

    /**
     * 数据的Type
     */
    SMObjectIdentifier sm2Data = new SMObjectIdentifier("1.2.156.10197.6.1.4.2.1");

    /**
     * 数字信封的Type
     */
    SMObjectIdentifier sm2EnvelopedData = new SMObjectIdentifier("1.2.156.10197.6.1.4.2.3");


    /**
     * 加密数据的Type
     */
    SMObjectIdentifier sm2EncryptedData = new SMObjectIdentifier("1.2.156.10197.6.1.4.2.5");

    /**
     * 非对称加密,PublicKeyEncryption
     */
    SMObjectIdentifier sm2Encrypt = new SMObjectIdentifier("1.2.156.10197.1.301.3");

    /**
     * 对称加密算法,SMS4ENCRYPT
     */
    SMObjectIdentifier sm4Encrypt = new SMObjectIdentifier("1.2.156.10197.1.104");

    /**
     * 对称加密算法,SMS4CBC
     */
    SMObjectIdentifier sm4CBC = new SMObjectIdentifier("1.2.156.10197.1.104.2");

    /**
     * 对称加密算法,SMS4GCM
     */
    SMObjectIdentifier sm4GCM = new SMObjectIdentifier("1.2.156.10197.1.104.8");
}
