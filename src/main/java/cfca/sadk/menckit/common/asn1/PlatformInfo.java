/*
 * Models platform information as an ASN.1 SEQUENCE of two OCTET STRINGs, a version and a details
 * value. It can be built from bytes or from UTF-8 strings, decoded from an existing sequence, and
 * encoded back to DER. getInstance sends raw input through the private sequence constructor and
 * decode, while toASN1Primitive rebuilds the sequence from the two byte arrays.
 */
package cfca.sadk.menckit.common.asn1;

import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;

import java.util.Enumeration;

/**
 * 平台信息
 */
public class PlatformInfo extends ASN1Object {


    /**
     * Both fields hold raw bytes, and the string accessors read them as UTF-8.
     */
    private byte[] platformVersion;
    private byte[] platformDetails;


    /**
     * An existing PlatformInfo is returned as it is. Anything else must be accepted by
     * ASN1Sequence.getInstance, and that call's exceptions propagate unchanged.
     */
    public static PlatformInfo getInstance(Object obj) throws IllegalArgumentException {
        if (obj == null) {
            throw new IllegalArgumentException("PlatformInfo missing object for getInstance");
        }
        PlatformInfo data;
        if (obj instanceof PlatformInfo) {
            data = (PlatformInfo) obj;
        } else {
            data = new PlatformInfo(ASN1Sequence.getInstance(obj));
        }
        return data;
    }

    /**
     * 依据参数创建平台信息
     *
     * @param platformVersion 平台版本号
     * @param platformDetails 平台细节信息
     */
    public PlatformInfo(byte[] platformVersion, byte[] platformDetails) {
        if (platformVersion == null) {
            throw new IllegalArgumentException("PlatformInfo: platformVersion==null");
        }
        if (platformDetails == null) {
            throw new IllegalArgumentException("PlatformInfo: platformDetails==null");
        }
        // The arrays are stored by reference, so later changes by the caller show up in this
        // object and in its encoding.
        this.platformVersion = platformVersion;
        this.platformDetails = platformDetails;
    }

    /**
     * 依据参数创建平台信息
     *
     * @param platformVersion 平台版本号
     * @param platformDetails 平台细节信息
     */
    public PlatformInfo(String platformVersion, String platformDetails) {
        if (platformVersion == null) {
            throw new IllegalArgumentException("PlatformInfo: platformVersion==null");
        }
        if (platformDetails == null) {
            throw new IllegalArgumentException("PlatformInfo: platformDetails==null");
        }
        // Strings are stored as their UTF-8 bytes, so "1.0" becomes three bytes;
        // getStringPlatformVersion and getStringPlatformDetails reverse this.
        this.platformVersion = Strings.toUTF8ByteArray(platformVersion);
        this.platformDetails = Strings.toUTF8ByteArray(platformDetails);
    }

    /**
     * 返回平台版本号
     *
     * @return 平台版本号
     */
    public byte[] getPlatformVersion() {
        return this.platformVersion;
    }

    /**
     * 返回平台的版本号字符串
     *
     * @return 平台的版本号字符串
     */
    public String getStringPlatformVersion() {
        return Strings.fromUTF8ByteArray(this.platformVersion);
    }

    /**
     * 返回平台细节信息
     *
     * @return 平台细节信息
     */
    public byte[] getPlatformDetails() {
        return this.platformDetails;
    }


    /**
     * 返回平台细节信息的字符串
     *
     * @return 平台细节信息的字符串
     */
    public String getStringPlatformDetails() {
        return Strings.fromUTF8ByteArray(this.platformDetails);
    }

    /**
     * 解码基本信息
     *
     * @param sequence 基本信息的ASN1编码序列
     * @throws IllegalArgumentException 平台信息参数异常
     */
    private PlatformInfo(ASN1Sequence sequence) throws IllegalArgumentException {
        this.decode(sequence);
    }

    /**
     * 解码基本信息
     *
     * @param sequence 基本信息的ASN1编码序列
     * @throws IllegalArgumentException 平台信息参数异常
     */
    private final void decode(ASN1Sequence sequence) throws IllegalArgumentException {
        if (sequence == null) {
            throw new IllegalArgumentException("PlatformInfo: sequence argument missing");
        }
        // At least two elements are required, and elements after the second are ignored, so
        // re-encoding always yields exactly two.
        if (sequence.size() < 2) {
            throw new IllegalArgumentException("PlatformInfo: sequence wrong size for object [Version,Details]");
        }
        Enumeration e = sequence.getObjects();
        // Order matters: the first element is the version and the second is the details, and each
        // must be an OCTET STRING.
        this.platformVersion = DEROctetString.getInstance(e.nextElement()).getOctets();
        if (this.platformVersion == null) {
            throw new IllegalArgumentException("PlatformInfo: platformVersion==null");
        }
        this.platformDetails = DEROctetString.getInstance(e.nextElement()).getOctets();
        if (this.platformDetails == null) {
            throw new IllegalArgumentException("PlatformInfo: platformDetails==null");
        }
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(this.platformVersion));
        v.add(new DEROctetString(this.platformDetails));
        // The DER output is always the two octet strings in version-then-details order, which is
        // the order decode expects.
        return new DERSequence(v);
    }

    @Override
    public String toString() {
        StringBuffer builder = new StringBuffer();
        builder.append("PlatformInfo[version=");
        builder.append(this.dump(this.platformVersion));
        builder.append(", details=");
        builder.append(this.dump(this.platformDetails));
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
        // longer value shows its first 128 bytes plus its length, so 300 bytes gives the Base64 of
        // the first 128 followed by "...L=300".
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
