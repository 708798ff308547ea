package cfca.sadk.algorithm.common;

/**
 * Stand-in for CFCA SADK: the IV of a CBC mechanism.
 */
public class CBCParam {

    private final byte[] iv;

    public CBCParam(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getIv() {
        return iv;
    }
}
