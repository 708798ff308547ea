/*
 * Shared SLF4J loggers looked up by name, so logging configuration can route system, runtime,
 * error and timeout output separately. The fields are public and non-final.
 */
package cfca.sadk.menckit.common;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

/**
 * 系统日志
 * 
 *
 */
public class Loggings {

    public static Logger systemLoggerx = LoggerFactory.getLogger("systemLogger.more");
    public static Logger systemLogger = LoggerFactory.getLogger("systemLogger");

    public static Logger runtimeLogger = LoggerFactory.getLogger("runtimeLogger");
    public static Logger errorLogger = LoggerFactory.getLogger("errorLogger");
    public static Logger timeoutLogger = LoggerFactory.getLogger("timeoutLogger");

    public static void timeoutLogger(final long spendTime, final String operator, final String operatedObject) {
        // Logs at warn level, e.g. (1500, "verify", "cert") gives "OCSP verify cert 1500ms".
        timeoutLogger.warn("OCSP {} {} {}ms", operator, operatedObject, spendTime);
    }
}
