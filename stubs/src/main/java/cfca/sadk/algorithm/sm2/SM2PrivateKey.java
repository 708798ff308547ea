package cfca.sadk.algorithm.sm2;

/**
 * Stand-in for CFCA SADK: an SM2 private key, its 32-byte scalar d.
 */
public class SM2PrivateKey {

    private final byte[] d;

    public SM2PrivateKey(byte[] d) {
        this.d = d;
    }

    public byte[] getDByBytes() {
        return d.clone();
    }
}
