/*
 * Parses a DER-encoded CMS ContentInfo that holds either an SM2 digital envelope or symmetric-only
 * encrypted data, and keeps the parts needed to decrypt it. The constructor does all the work in
 * one pass. The content type picks the SM2 branch or the symmetric branch, and each branch yields
 * the content-encryption algorithm, the ciphertext and a key tag. The algorithm OID then selects
 * GCM or CBC parameters. All fields are final and assigned once on every path, and each decoding
 * failure becomes a MenckitException with its own message; the getters and toString only read that
 * state.
 */
package cfca.sadk.menckit.common.asn1;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.EncryptedData;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.GCMParameters;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

/**
 * 信封数据的解析结果
 */
public class EncryptDataResult implements SMObjectIdentifiers {

    /**
     * SM2,SM4,GCM
     */
    public static final int ENCRYPT_TYPE_SM2_WITH_SM4_GCM = 4097;
    /**
     * SM2,SM4,CBC
     */
    public static final int ENCRYPT_TYPE_SM2_WITH_SM4_CBC = 4098;
    /**
     * SM4,GCM
     */
    public static final int ENCRYPT_TYPE_SM4_GCM = 8193;
    /**
     * SM4,CBC
     */
    public static final int ENCRYPT_TYPE_SM4_CBC = 8194;

    /**
     * 是否使用SM2加密算法加密信封
     */
    private final boolean encryptBySM2;
    /**
     * 是否使用GCM模式加密文件
     */
    private final boolean encryptByGCM;
    /**
     * 加密类型
     */
    private final int encryptType;

    /**
     * SM2密钥的标识
     */
    private final byte[] sm2KeyId;
    /**
     * SM2加密得到的对称密钥的密文
     */
    private final byte[] sm2EncryptData;


    /**
     * SM4 GCM模式的ICV长度
     */
    private final int sm4IcvLength;
    /**
     * SM4 的IV值
     */
    private final byte[] sm4Iv;
    /**
     * SM4算法加密的密文
     */
    private final byte[] sm4EncryptData;
    /**
     * 头部加密数据(KeyTag)
     */
    private final byte[] keyTag;


    /**
     * 构造方法
     *
     * @param encryptData     加密的密文
     * @param keyTagExternal  外置的KeyTag
     * @param payloadVersion  密文载体的版本号
     * @throws MenckitException Menckit异常
     */
    EncryptDataResult(byte[] encryptData, byte[] keyTagExternal, int payloadVersion) throws MenckitException {
        // Null input is rejected up front; any other malformed bytes fail inside
        // ContentInfo.getInstance and are reported as msgDecodeFailed.
        if (encryptData == null) {
            throw new MenckitException(Errcode.argumentInvalid, "encryptData==null");
        }
        ContentInfo cmsContentInfo = null;
        try {
            /**
             * 解析加密数据的顶层数据结构
             */
            cmsContentInfo = ContentInfo.getInstance(encryptData);
        } catch (Exception e) {
            throw new MenckitException(Errcode.msgDecodeFailed, "cmsEnvelopedDataFailed", e);
        }

        // The envelope type means the symmetric key was encrypted with SM2 for a recipient, and
        // the encrypted-data type means only SM4 ciphertext is present; every other type is
        // rejected. Matching compares dotted OID strings, so a null type fails both tests.
        if (sm2EnvelopedData.equals(cmsContentInfo.getContentType())) {
            this.encryptBySM2 = true;
        } else if (sm2EncryptedData.equals(cmsContentInfo.getContentType())) {
            this.encryptBySM2 = false;
        } else {
            throw new MenckitException(Errcode.msgFormatInvalid, "contentTypeInvalid=" + cmsContentInfo.getContentType());
        }

        // Each branch below assigns both locals, and the algorithm and ciphertext steps after the
        // branches consume them.
        AlgorithmIdentifier contentEncryptionAlgorithm;
        byte[] contentEncryptedContent;

        /**
         * SM2加密得到的内容
         */
        if (this.encryptBySM2) {
            /**
             * 解码EnvelopedData
             */
            EnvelopedData cmsEnvelopedData = null;
            try {
                cmsEnvelopedData = EnvelopedData.getInstance(cmsContentInfo.getContent());
            } catch (Exception e) {
                throw new MenckitException(Errcode.msgDecodeFailed, "cmsEnvelopedDataInvalid", e);
            }

            /**
             * 解析EnvelopedData,得到第0个Recipient的密文
             */
            try {
                // Only the first recipient is read, and any further recipients are ignored. It
                // must be a key-transport recipient identified by a subject key identifier;
                // otherwise a getInstance call fails and the error is reported as
                // recipientInfosInvalid.
                KeyTransRecipientInfo firstRecipientInfo = KeyTransRecipientInfo.getInstance(cmsEnvelopedData.getRecipientInfos().getObjectAt(0));
                ASN1Encodable rid = firstRecipientInfo.getRecipientIdentifier().getId();
                SubjectKeyIdentifier subjectKeyIdentifier = SubjectKeyIdentifier.getInstance(rid);
                this.sm2KeyId = subjectKeyIdentifier.getKeyIdentifier();
                this.sm2EncryptData = firstRecipientInfo.getEncryptedKey().getOctets();
            } catch (Exception e) {
                throw new MenckitException(Errcode.msgFormatInvalid, "recipientInfosInvalid", e);
            }

            /**
             * 解析SM2得到的密文,得到KeyTag
             */
            try {
                // The encrypted key is itself a DER SM2 ciphertext, and its X coordinate, Y
                // coordinate and hash value form the key tag.
                ASN1SM2Cipher sm2Cipher = ASN1SM2Cipher.getInstance(this.sm2EncryptData);
                // asUnsignedByteArray left-pads to exactly 32 bytes, so a coordinate with leading
                // zero bytes still fills its slot; for example, a value that fits in 31 bytes
                // gains one zero byte in front.
                byte[] coordinateXBytes = BigIntegers.asUnsignedByteArray(32, sm2Cipher.getXCoordinate().getValue());
                byte[] coordinateYBytes = BigIntegers.asUnsignedByteArray(32, sm2Cipher.getYCoordinate().getValue());
                byte[] hashValueBytes = sm2Cipher.getHashValue().getOctets();

                // The layout is X at bytes 0..31, Y at 32..63 and the hash at 64..95, the same
                // 96-byte shape SM4Cipher yields for the symmetric branch. Only the first 32 hash
                // bytes are copied, and a shorter hash makes arraycopy throw, which is reported as
                // sm2EncryptDataInvalid.
                this.keyTag = new byte[96];
                System.arraycopy(coordinateXBytes, 0, this.keyTag, 0, 32);
                System.arraycopy(coordinateYBytes, 0, this.keyTag, 32, 32);
                System.arraycopy(hashValueBytes, 0, this.keyTag, 64, 32);
            } catch (Exception e) {
                throw new MenckitException(Errcode.msgFormatInvalid, "sm2EncryptDataInvalid", e);
            }

            // In this branch the keyTagExternal argument is not used; the tag always comes from
            // the SM2 ciphertext.
            contentEncryptionAlgorithm = cmsEnvelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm();
            contentEncryptedContent = cmsEnvelopedData.getEncryptedContentInfo().getEncryptedContent().getOctets();
        } else {
            // There is no recipient here, so the SM2 fields stay null; toString checks
            // encryptBySM2 before printing them.
            this.sm2KeyId = null;
            this.sm2EncryptData = null;

            /**
             * 解码EncryptedData
             */
            EncryptedData cmsEncryptedData = null;
            try {
                cmsEncryptedData = EncryptedData.getInstance(cmsContentInfo.getContent());
            } catch (Exception e) {
                throw new MenckitException(Errcode.msgDecodeFailed, "cmsEncryptedDataInvalid", e);
            }
            contentEncryptionAlgorithm = cmsEncryptedData.getEncryptedContentInfo().getContentEncryptionAlgorithm();
            byte[] cipherBytes = cmsEncryptedData.getEncryptedContentInfo().getEncryptedContent().getOctets();


            /**
             * 版本0时KeyTag内嵌在密文中,否则使用外置的KeyTag
             */
            if (payloadVersion == 0) {
                // With payload version 0 the octets form an SM4Cipher sequence, which is split
                // into the 96-byte key tag and the C4 ciphertext. Any other version treats all the
                // octets as ciphertext.
                try {
                    SM4Cipher cipher = SM4Cipher.getInstance(cipherBytes);
                    contentEncryptedContent = cipher.getEncryptDataC4();
                    this.keyTag = cipher.getKeyTag();
                } catch (Exception e) {
                    throw new MenckitException(Errcode.msgDecodeFailed, "cmsSM4CipherInvalid", e);
                }
            } else {
                contentEncryptedContent = cipherBytes;
                // The external tag is stored as passed, with no length check, and may be null.
                this.keyTag = keyTagExternal;
            }

        }

        /**
         * 解析SM4算法的属性
         */
        if (SMObjectIdentifiers.sm4GCM.equals(contentEncryptionAlgorithm.getAlgorithm())) {
            // Two flags combine into one of four type codes. For example, SM2 with the GCM OID
            // gives ENCRYPT_TYPE_SM2_WITH_SM4_GCM, and symmetric-only with the CBC OID gives
            // ENCRYPT_TYPE_SM4_CBC.
            this.encryptType = this.encryptBySM2 ? ENCRYPT_TYPE_SM2_WITH_SM4_GCM : ENCRYPT_TYPE_SM4_GCM;
            this.encryptByGCM = true;
        } else if (SMObjectIdentifiers.sm4Encrypt.equals(contentEncryptionAlgorithm.getAlgorithm()) ||
                SMObjectIdentifiers.sm4CBC.equals(contentEncryptionAlgorithm.getAlgorithm())) {
            // Both the plain SM4 OID and the explicit CBC OID are treated as CBC.
            this.encryptType = this.encryptBySM2 ? ENCRYPT_TYPE_SM2_WITH_SM4_CBC : ENCRYPT_TYPE_SM4_CBC;
            this.encryptByGCM = false;
        } else {
            throw new MenckitException(Errcode.msgFormatInvalid, "contentEncryptionAlgorithmInvalid=" + contentEncryptionAlgorithm.getAlgorithm());
        }

        /**
         * GCM或者CBC算法的参数
         */
        if (this.encryptByGCM) {
            GCMParameters sm4GCMParameters;
            try {
                // The GCM parameters carry the nonce and the tag length in bytes.
                sm4GCMParameters = GCMParameters.getInstance(contentEncryptionAlgorithm.getParameters());
            } catch (Exception e) {
                throw new MenckitException(Errcode.msgDecodeFailed, "gcmParametersInvalid", e);
            }
            this.sm4Iv = sm4GCMParameters.getNonce();
            // The ICV length is stored in bits: a 12-byte tag gives 96 and a 16-byte tag gives
            // 128.
            this.sm4IcvLength = 8 * sm4GCMParameters.getIcvLen();
        } else {
            try {
                // For CBC the algorithm parameters must be a bare OCTET STRING holding the IV;
                // anything else fails and is reported as ivParametersInvalid.
                this.sm4Iv = ASN1OctetString.getInstance(contentEncryptionAlgorithm.getParameters()).getOctets();
            } catch (Exception e) {
                throw new MenckitException(Errcode.msgDecodeFailed, "ivParametersInvalid", e);
            }
            // Zero marks a mode without an ICV, and toString then omits the field.
            this.sm4IcvLength = 0;
        }


        /**
         * 加密数据的密文
         */
        this.sm4EncryptData = contentEncryptedContent;

    }


    /**
     * 返回是否使用SM2加密算法加密
     *
     * @return 是否使用SM2加密算法加密
     */
    public boolean isEncryptBySM2() {
        return this.encryptBySM2;
    }

    /**
     * 返回是否使用GCM模式加密
     *
     * @return 是否使用GCM模式加密
     */
    public boolean isEncryptByGCM() {
        return this.encryptByGCM;
    }

    /**
     * 返回加密的类型
     *
     * @return 加密的类型
     */
    public int getEncryptType() {
        return encryptType;
    }

    /**
     * 返回使用SM2加密时的密钥标识数据
     *
     * @return 使用SM2加密时的密钥标识数据
     */
    public byte[] getSm2KeyId() {
        // This is null when the data was not an SM2 envelope.
        return sm2KeyId;
    }

    /**
     * 返回SM2加密得到的密文
     *
     * @return SM2加密得到的密文
     */
    public byte[] getSm2EncryptData() {
        // This is null when the data was not an SM2 envelope; otherwise it holds the DER SM2
        // ciphertext the key tag was cut from.
        return sm2EncryptData;
    }

    /**
     * 返回SM4算法的ICV长度
     *
     * @return SM4算法的ICV长度
     */
    public int getSm4IcvLength() {
        return sm4IcvLength;
    }

    /**
     * 返回SM4算法的IV值
     *
     * @return SM4算法的IV值
     */
    public byte[] getSm4Iv() {
        return sm4Iv;
    }

    /**
     * 返回SM4算法加密得到的密文
     *
     * @return SM4算法加密得到的密文
     */
    public byte[] getSm4EncryptData() {
        return sm4EncryptData;
    }

    /**
     * 返回Decode后的KeyTag数据(C1,C3两部分数据)
     *
     * @return keyTag数据
     */
    public byte[] getKeyTag() {
        // The tag is 96 bytes in the SM2 branch and for payload version 0; otherwise it is the
        // external tag exactly as given.
        return keyTag;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EncryptDataResult [encryptBySM2=");
        builder.append(encryptBySM2);
        builder.append(", encryptByGCM=");
        builder.append(encryptByGCM);
        builder.append(", encryptType=");
        builder.append(encryptType);
        // Only the fields that apply to the parsed form are printed.
        if (this.encryptBySM2) {
            builder.append(", sm2KeyId=");
            builder.append(Strings.encodeHex(this.sm2KeyId));
            builder.append(", sm2EncryptData=");
            builder.append(Strings.encodeHex(this.sm2EncryptData));
        }
        if (this.encryptByGCM) {
            builder.append(", sm4IcvLength=");
            builder.append(this.sm4IcvLength);
        }
        builder.append(", sm4Iv=");
        builder.append(Strings.encodeHex(this.sm4Iv));
        builder.append(", keyTag=");
        builder.append(Strings.encodeHex(this.keyTag));
        builder.append(", sm4EncryptData=");
        // Ciphertext of 4096 bytes or more is shown only by its length, which keeps the output
        // bounded; for example, 5000 bytes prints "dataLength->5000". Shorter ciphertext is
        // hex-encoded in full.
        if (sm4EncryptData != null && sm4EncryptData.length >= 4096) {
            builder.append("dataLength->" + sm4EncryptData.length);
        } else {
            builder.append(Strings.encodeHex(sm4EncryptData));
        }
        builder.append("]");
        return builder.toString();
    }

}
