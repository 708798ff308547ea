package cfca.sadk.algorithm.common;

/**
 * Stand-in for CFCA SADK: an algorithm name and its parameter, as a {@code Session} takes them.
 */
public class Mechanism {

    public static final String SM2 = "SM2";

    public static final String SM4_CBC = "SM4/CBC/PKCS7Padding";

    private final String mechanismType;
    private final Object param;

    public Mechanism(String mechanismType) {
        this(mechanismType, null);
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }
}
