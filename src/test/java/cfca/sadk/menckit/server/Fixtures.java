package cfca.sadk.menckit.server;

import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.server.impl.SM2Decryptor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

/** The certificate, key file and decryptor of {@link Initializer}, as the warm-up joins them. */
public final class Fixtures {

    /**
     * One Initializer, built when the class loads, is shared by every test in the JVM.
     */
    public static final Initializer INIT;

    static {
        try {
            INIT = new Initializer();
        } catch (Exception e) {
            // A failed warm-up fails class initialization, so every test that touches Fixtures
            // fails and carries this cause.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Fixtures() {
    }

    public static SM2Cert cert() {
        return INIT.sm2RecipientCert;
    }

    public static SM2Decryptor decryptor() {
        return INIT.callback;
    }

    public static String sm2FileData() {
        return INIT.sm2FileData;
    }

    public static String sm2FilePass() {
        return INIT.sm2FilePass;
    }

    /** the error code of what {@code call} throws, or fails when it throws nothing */
    public static int errcode(Callable<?> call) {
        try {
            call.call();
        } catch (MenckitException e) {
            return e.getErrCode();
        } catch (Exception e) {
            throw new AssertionError("not a MenckitException", e);
        }
        throw new AssertionError("nothing thrown");
    }

    /** what {@code run} prints on System.err (where the loggers write too) */
    public static String stderrOf(Callable<?> run) throws Exception {
        // System.err is restored in finally even when run throws, and output from other threads in
        // the meantime is captured too.
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true, "UTF-8"));
        try {
            run.call();
        } finally {
            System.setErr(err);
        }
        return bytes.toString("UTF-8");
    }
}
