/*
 * Subclass of the library SM3 digest whose copy constructor forks a running hash state.
 */
package cfca.sadk.menckit.common.helper;

/**
 * SM3摘要算法
 */
public class SM3Digest extends cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest {

    public SM3Digest() {
        super();
    }

    /**
     * 复制摘要的当前状态
     *
     * @param t 被复制的摘要
     */
    public SM3Digest(SM3Digest t) {
        super(t);
    }
}
