/*
 * Argument guards that log to Loggings.errorLogger and then throw, or return the argument
 * unchanged so a call can be used inline. The length-limit, exact-length and range guards throw
 * unchecked IllegalArgumentException. notLength, lestLength, notNull, notEmpty and notBlank throw
 * MenckitException with an Errcode. Which guard a caller picks therefore decides which exception
 * it must catch.
 */
package cfca.sadk.menckit.common.util;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;

public class Args {
    private Args() {
    }

    /**
     * The limit comes from JVMArgs (10485760 bytes unless configured); a length equal to the limit
     * passes, and null always fails.
     */
    public static byte[] assertLimitedSrcLength(byte[] argument, String name) {
        if (argument == null || argument.length > JVMArgs.INSTACE.maxMessageLength()) {
            Loggings.errorLogger.error("assertLimitedSrcLength failed: {}==null/length>{}", name, JVMArgs.INSTACE.maxMessageLength());
            throw new IllegalArgumentException(name + "==null/length>" + JVMArgs.INSTACE.maxMessageLength());
        }
        return argument;
    }

    /**
     * The limit is the message limit plus 4096: with the default, 10485760 + 4096 = 10489856
     * bytes.
     */
    public static byte[] assertLimitedEncLength(byte[] argument, String name) {
        if (argument == null || argument.length > JVMArgs.INSTACE.maxEncryptedLength()) {
            Loggings.errorLogger.error("assertLimitedEncLength failed: {}==null/length>{}", name, JVMArgs.INSTACE.maxEncryptedLength());
            throw new IllegalArgumentException(name + "==null/length>" + JVMArgs.INSTACE.maxEncryptedLength());
        }
        return argument;
    }

    /**
     * A fixed cap of 4096 bytes that no property changes.
     */
    public static byte[] assertLimitedRndLength(byte[] argument, String name) {
        if (argument == null || argument.length > 4096) {
            Loggings.errorLogger.error("assertLimitedRndLength failed: {}==null/length>4096", name);
            throw new IllegalArgumentException(name + "==null/length>4096");
        }
        return argument;
    }

    /**
     * Requires an exact length; a null array fails the same way as a wrong length.
     */
    public static byte[] assertLength(int expLength, byte[] argument, String name) {
        if (argument == null || argument.length != expLength) {
            Loggings.errorLogger.error("assertLength failed: {}==null/length!={}", name, expLength);
            throw new IllegalArgumentException(name + "==null/length!=" + expLength);
        }
        return argument;
    }

    /**
     * The same test as assertLength, but it throws a checked MenckitException with
     * argumentInvalid.
     */
    public static byte[] notLength(int expLength, byte[] argument, String name) throws MenckitException {
        if (argument == null || argument.length != expLength) {
            Loggings.errorLogger.error("assertLength failed: {}==null/length!={}", name, expLength);
            throw new MenckitException(Errcode.argumentInvalid, name + "==null/length!=" + expLength);
        }
        return argument;
    }

    /**
     * A minimum-length check: with expLength 16, arrays of 16 or 32 bytes pass and 15 bytes fail.
     */
    public static byte[] lestLength(int expLength, byte[] argument, String name) throws MenckitException {
        if (argument == null || argument.length < expLength) {
            Loggings.errorLogger.error("assertLength failed: {}==null/length<{}", name, expLength);
            throw new MenckitException(Errcode.argumentInvalid, name + "==null/length<" + expLength);
        }
        return argument;
    }

    /**
     * The String overload counts chars with length() and reports dataLengthInvalid rather than
     * argumentInvalid.
     */
    public static String notLength(int expLength, String argument, String name) throws MenckitException {
        if (argument == null || argument.length() != expLength) {
            Loggings.errorLogger.error("assertLength failed: {}==null/length!={}", name, expLength);
            throw new MenckitException(Errcode.dataLengthInvalid, name + "==null/length!=" + expLength);
        }
        return argument;
    }

    public static <T> T notNull(T argument, String name) throws MenckitException {
        if (argument == null) {
            Loggings.errorLogger.error("notNull failed: {}==null", name);
            throw new MenckitException(Errcode.argumentInvalid, name + "==null");
        }
        return argument;
    }

    /**
     * Null and empty give different messages; what counts as empty is decided by Strings.isEmpty.
     */
    public static <T extends CharSequence> T notEmpty(T argument, String name) throws MenckitException {
        if (argument == null) {
            Loggings.errorLogger.error("notEmpty failed: {}==null", name);
            throw new MenckitException(Errcode.argumentInvalid, name + " may not be null");
        } else if (Strings.isEmpty(argument)) {
            Loggings.errorLogger.error("notEmpty failed: {}==''", name);
            throw new MenckitException(Errcode.argumentInvalid, name + " may not be empty");
        } else {
            return argument;
        }
    }

    /**
     * Like notEmpty, but the second test uses Strings.isBlank.
     */
    public static <T extends CharSequence> T notBlank(T argument, String name) throws MenckitException {
        if (argument == null) {
            Loggings.errorLogger.error("notEmpty failed: {}==null", name);
            throw new MenckitException(Errcode.argumentInvalid, name + " may not be null");
        } else if (Strings.isBlank(argument)) {
            Loggings.errorLogger.error("notEmpty failed: {}==''", name);
            throw new MenckitException(Errcode.argumentInvalid, name + " may not be blank");
        } else {
            return argument;
        }
    }

    /**
     * Both bounds are inclusive: with minLength 16 and maxLength 32, lengths 16 to 32 pass.
     */
    public static byte[] notBetweenLength(int minLength, int maxLength, byte[] argument, String name) {
        if (argument == null || argument.length > maxLength || argument.length < minLength) {
            Loggings.errorLogger.error("assertLength failed: {}==null/length!={}", name, minLength + "-" + maxLength);
            throw new IllegalArgumentException(name + "==null/length!=(" + minLength + "-" + maxLength + ")");
        }
        return argument;
    }
}
