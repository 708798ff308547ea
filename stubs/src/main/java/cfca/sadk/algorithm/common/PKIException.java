package cfca.sadk.algorithm.common;

/**
 * Stand-in for CFCA SADK: the exception of SADK's cryptographic calls.
 */
public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }
}
