/*
 * Singleton holding the version string and a PlatformInfo built from OS and JVM system properties.
 * Creating the single instance, on first access, also builds an environment report and writes it
 * to both the runtime and system loggers.
 */
package cfca.sadk.menckit.common;

import cfca.logback.util.Environments;
import cfca.sadk.menckit.common.asn1.PlatformInfo;
import cfca.sadk.menckit.common.util.JVMArgs;

/**
 * 运行环境配置初始化: 版本号、操作系统参数,以及输出运行环境日志
 * 
 *
 */
public enum Environment {
    INSTANCE;

    public final String VERSION = "5.0.0.1-20220816";
    /**
     * Field initializers run in textual order, so VERSION is already set when PLATFORM is built.
     */
    public final PlatformInfo PLATFORM = new PlatformInfo(VERSION, buildPlatform());

    final static String buildPlatform() {
        // Produces text shaped like "os(name/arch/version) | jdk(version/vendor/bits)"; a missing
        // property is printed as "null".
        return String.format("os(%s/%s/%s) | jdk(%s/%s/%s)", //
                System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version"),
                System.getProperty("java.version"), System.getProperty("java.vendor"),
                System.getProperty("sun.arch.data.model"));
    }

    /**
     * Field initializers run before this body, so VERSION is ready for the report.
     */
    Environment() {
        StringBuilder builder = Environments.environments().build();
        builder.append("\r\n");
        builder.append("\r\n");
        builder.append("\r\n").append("===================CFCA module info===================");
        builder.append("\r\n").append("CFCA SADK V5.0");
        builder.append("\r\n").append("CFCA MessageEncryptionKit V5.0");
        builder.append("\r\n").append("Build ").append(VERSION);
        // Adds the formatted JVM arguments so the log shows the settings in effect.
        builder.append("\r\n").append("JVMArgs: ").append(JVMArgs.INSTACE.format());
        builder.append("\r\n").append("===================CFCA module info===================");
        builder.append("\r\n");

        final String versions = builder.toString();
        Loggings.runtimeLogger.info("Environment: {}", versions);
        Loggings.systemLogger.info("Environment: {}", versions);
    }
}
