/*
 * Error codes for the kit, grouped by hex range for initialization, arguments, messages,
 * certificates, SM2, SM4, Base64, key agreement and file operations. Each constant carries a
 * 32-bit code and a short description. The format methods render them as text, and
 * MenckitException builds its messages from that text.
 */
package cfca.sadk.menckit.common;

/**
 * 错误代码
 * 
 *
 */
public enum Errcode {
    /* 初始化 0xcf800001-0f */
    sdkInitFailed(0xcf800001, "sdkInitFailed"),
    /**
     * Within each group the codes count up by one from the group's base value.
     */
    sessionInitFailed(0xcf800002, "sessionInitFailed"),
    callbackInitFailed(0xcf800003, "callbackInitFailed"),

    /* 参数 0xcf800010-1f error */
    argumentInvalid(0xcf800010, "argument is null/invalid/notmath"),
    dataLengthInvalid(0xcf800011, "dataLengthInvalid"),
    nonceInvalid(0xcf800012, "nonceInvalid"),
    hashNotMatch(0xcf800013, "hashNotMatch"),
    keyIdentInvalid(0xcf800014, "keyIdentInvalid"),//无效公钥
    keyIdentNotFound(0xcf800015, "keyIdentNotFound"),//证书未找到
    keyIdentCapacityLimited(0xcf800016, "keyIdentCapacityLimited"),//证书超出容量限制
    dataBase64Invalid(0xcf800017,"dataBase64Invalid"),
    dataHexInvalid(0xcf800018,"dataHexInvalid"),

    /* 消息 0xcf800020-2f error */
    msgFormatInvalid(0xcf800020, "msgFormatInvalid"),//消息格式非法
    msgEncodeFailed(0xcf800021, "msgEncodeFailed"),//消息ASN1编码失败
    msgDecodeFailed(0xcf800022, "msgDecodeFailed"),//消息ASN1解码失败
    msgEncryptFailed(0xcf800023, "msgEncryptFailed"),//加密失败
    msgDecryptFailed(0xcf800024, "msgDecryptFailed"),//解密失败

    /* 证书 0xcf800030-3f error */
    certInvalid(0xcf800030, "certInvalid"),//证书无效
    certLimited(0xcf800031, "certLimited"),//证书受限制
    certNotMatch(0xcf800032, "certNotMatch"),//证书不匹配

    /* 国密SM2算法 0xcf800041-4f error */
    sm2EncryptFailed(0xcf800041, "sm2EncryptFailed"),//加密失败
    sm2DecryptFailed(0xcf800042, "sm2DecryptFailed"),//解密失败
    sm2LengthInvalid(0xcf800043, "sm2LengthInvalid"),//加解密数据长度非法
    sm2LengthLimited(0xcf800044, "sm2LengthLimited"),  //加解密数据超长
    sm2EncryptDataInvalid(0xcf800045, "sm2EncryptDataInvalid"),
    sm2KeyEncodedFailed(0xcf800046, "sm2KeyEncodedFailed"),//密钥ASN1封装失败
    sm2KeyDecodedFailed(0xcf800047, "sm2KeyDecodedFailed"),//密钥ASN1解析失败
    
    /* 国密SM4算法 0xcf800061-6f error */
    sm4EncryptFailed(0xcf800061, "sm4EncryptFailed"),//加密失败
    sm4DecryptFailed(0xcf800062, "sm4DecryptFailed"),//解密失败
    sm4LengthInvalid(0xcf800063, "sm4LengthInvalid"),//算法/密钥长度非法
    sm4LengthLimited(0xcf800064, "sm4LengthLimited"),  //加解密数据超长

    /* base64编码 0xcf800070-7f error */
    base64Invalid(0xcf800070, "base64Invalid"),
    base64EncodeFailed(0xcf800071, "base64EncodeFailed"),
    base64DecodeFailed(0xcf800072, "base64DecodeFailed"),

    /* 对称密钥协商错误代码 0xcf800080-8f error */
    sessionKeyInvalid(0xcf800080, "sessionKeyInvalid"),
    serverRandomInvalid(0xcf800081, "serverRandomInvalid"),
    serverRandomBuildFailed(0xcf800082, "serverRandomBuildFailed"),
    serverRandomRecoveryFailed(0xcf800083, "serverRandomRecoveryFailed"),
    clientRandomInvalid(0xcf800084, "clientRandomInvalid"),
    clientRandomBuildFailed(0xcf800085, "clientRandomBuildFailed"),
    clientRandomRecoveryFailed(0xcf800086, "clientRandomRecoveryFailed"),
    keyAgreementFailed(0xcf800087, "keyAgreementFailed"),
    keyAgreementRecoverFailed(0xcf800088, "keyAgreementRecoverFailed"),

    /* 文件操作错误代码  0xcf800090-9f error*/
    readFileFailed(0xcf800090, "readFileFailed"), //读取文件失败
    writeFileFailed(0xcf800091, "writeFileFailed"), //写入文件失败
    /**
     * The semicolon ends the constant list, so new constants go before it.
     */
    closeFileFailed(0xcf800092, "closeFileFailed");  //关闭文件失败

    /**
     * These literals exceed Integer.MAX_VALUE when read as unsigned, so the stored int is
     * negative, e.g. 0xcf800010 is held as a negative value.
     */
    public final int code;
    public final String desc;

    Errcode(final int code, final String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String format(String more) {
        // For example, argumentInvalid.format("userKey invalid") gives "0xcf800010->argument is
        // null/invalid/notmath&userKey invalid"; %08x prints the negative int as its unsigned hex
        // bits.
        return String.format("0x%08x->%s&%s", code, desc, more);
    }

    public String format() {
        // Same as the version above but with no "&" detail, e.g. "0xcf800021->msgEncodeFailed".
        return String.format("0x%08x->%s", code, desc);
    }
}
