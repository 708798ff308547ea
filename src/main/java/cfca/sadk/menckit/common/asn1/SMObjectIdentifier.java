package cfca.sadk.menckit.common.asn1;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * 对象标识
 */
public class SMObjectIdentifier {

    /**
     * 标识
     */
    private final ASN1ObjectIdentifier id;


    /**
     * 构造方法
     *
     * @param id Object Identifier
     */
    public SMObjectIdentifier(String id) {
        this.id = new ASN1ObjectIdentifier(id);
    }

    /**
     * 返回Object Identifier
     *
     * @return Object Identifier
     */
    public ASN1ObjectIdentifier getId() {
        return id;
    }

    /**
     * 判断是否相等
     *
     * @param v 字符串形式的Object Identifier
     * @return 是否相等
     */
    public boolean equals(String v) {
        // These are overloads and do not override equals(Object), and hashCode is unchanged. A
        // call through a reference typed as Object therefore compares identity. Comparison uses
        // the dotted-string form, and null gives false.
        return v != null && id.getId().equals(v);
    }


    /**
     * 判断是否相等
     *
     * @param v ASN1ObjectIdentifier
     * @return 是否相等
     */
    public boolean equals(ASN1ObjectIdentifier v) {
        return v != null && id.getId().equals(v.getId());
    }

    /**
     * 判断是否相等
     *
     * @param v SMObjectIdentifier
     * @return 是否相等
     */
    public boolean equals(SMObjectIdentifier v) {
        return v != null && id.getId().equals(v.id.getId());
    }


}
