/*
 * Holds a custom ASN.1 SEQUENCE of three OCTET STRINGs: C1 of 64 bytes, C3 of 32 bytes and the
 * ciphertext C4. C1 and C3 are exposed joined as one 96-byte key tag. Decoding joins the first two
 * elements, and encoding splits the tag back at offset 64, so a decode followed by toASN1Primitive
 * reproduces the same three parts.
 */
package cfca.sadk.menckit.common.asn1;

import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.util.Arrays;

import java.util.Enumeration;

/**
 * Menckit 自定义格式的算法数据
 */
public class SM4Cipher extends ASN1Object {


    /**
     * The key tag is C1 followed by C3 and is 96 bytes once built or decoded.
     */
    private byte[] keyTag;
    private byte[] encryptDataC4;

    /**
     * 基于对象值获取算法数据
     *
     * @param obj 对象值
     * @return 算法数据
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public static SM4Cipher getInstance(Object obj) throws IllegalArgumentException {
        if (obj == null) {
            throw new IllegalArgumentException("SM4Cipher missing object for getInstance");
        }
        SM4Cipher data;
        if (obj instanceof SM4Cipher) {
            data = (SM4Cipher) obj;
        } else {
            data = new SM4Cipher(ASN1Sequence.getInstance(obj));
        }
        return data;
    }

    /**
     * 依据参数创建算法数据
     *
     * @param keyTag       keyTag
     * @param encryptDataC4 encryptDataC4
     */
    public SM4Cipher(byte[] keyTag, byte[] encryptDataC4) {
        // Only the key tag is checked; C4 is stored as given.
        if (keyTag == null || keyTag.length != 96 ) {
            throw new IllegalArgumentException("SM4Cipher: C1!=64");
        }
        this.keyTag = keyTag;
        this.encryptDataC4 = encryptDataC4;
    }

    /**
     * 返回keyTag
     *
     * @return keyTag
     */
    public byte[] getKeyTag() {
        return keyTag;
    }


    /**
     * 返回c4
     *
     * @return c4
     */
    public byte[] getEncryptDataC4() {
        return encryptDataC4;
    }

    /**
     * 解码
     *
     * @param sequence 记录的ASN1编码序列
     * @throws IllegalArgumentException IllegalArgumentException
     */
    private SM4Cipher(ASN1Sequence sequence) throws IllegalArgumentException {
        this.decode(sequence);
    }

    /**
     * 解码
     *
     * @param sequence 记录的ASN1编码序列
     * @throws IllegalArgumentException IllegalArgumentException
     */
    private final void decode(ASN1Sequence sequence) throws IllegalArgumentException {
        if (sequence == null) {
            throw new IllegalArgumentException("SM4Cipher: sequence argument missing");
        }
        // Exactly three elements are required, so a sequence with a missing or extra element is
        // rejected.
        if (sequence.size() != 3) {
            throw new IllegalArgumentException("SM4Cipher: sequence wrong size for object [C1,C3,C4]");
        }
        Enumeration e = sequence.getObjects();
        byte[] blockC1 = DEROctetString.getInstance(e.nextElement()).getOctets();
        // Each block's length is checked separately, so a 96-byte tag cannot come from blocks
        // split another way, such as 60 and 36 bytes.
        if (blockC1 == null || blockC1.length != 64) {
            throw new IllegalArgumentException("SM4Cipher: C1!=64");
        }
        byte[] blockC3 = DEROctetString.getInstance(e.nextElement()).getOctets();
        if (blockC3 == null || blockC3.length != 32) {
            throw new IllegalArgumentException("SM4Cipher: C3!=32");
        }
        // concatenate yields a new 96-byte array with C1 at bytes 0..63 and C3 at 64..95.
        this.keyTag = Arrays.concatenate(blockC1,blockC3);
        // C4 has no length check and may be empty.
        this.encryptDataC4 = DEROctetString.getInstance(e.nextElement()).getOctets();
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // copyOfRange splits the tag back into the 64-byte C1 and the 32-byte C3, matching the
        // order decode reads.
        v.add(new DEROctetString(Arrays.copyOfRange(this.keyTag,0,64)));
        v.add(new DEROctetString(Arrays.copyOfRange(this.keyTag,64,96)));
        v.add(new DEROctetString(this.encryptDataC4));
        return new DERSequence(v);
    }

    @Override
    public String toString() {
        StringBuffer builder = new StringBuffer();
        builder.append("SM4Cipher[keyTag=");
        builder.append(this.dump(this.keyTag));
        builder.append(", encryptDataC4=");
        builder.append(this.dump(this.encryptDataC4));
        builder.append("]");
        return builder.toString();
    }

    /**
     * 打印内容
     *
     * @param value 打印的字节数据
     * @return 打印字符，该字符不可用于程序计算
     */
    private String dump(byte[] value) {
        // This is used only for toString. Values of up to 128 bytes are Base64-encoded whole; a
        // longer value shows its first 128 bytes followed by "...L=" and its full length.
        String valueResult = null;
        if (value == null) {
            valueResult = "NONE";
        } else if (value.length <= 128) {
            valueResult = Strings.encodeBase64(value);
        } else {
            valueResult = Strings.encodeBase64(value, 0, 128) + "...L=" + value.length;
        }
        return valueResult;
    }
}
