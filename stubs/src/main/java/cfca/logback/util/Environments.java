package cfca.logback.util;

/**
 * Stand-in for CFCA SADK (its logback helper): a description of this JVM and OS.
 */
public final class Environments {

    private Environments() {
    }

    public static Environments environments() {
        return new Environments();
    }

    public StringBuilder build() {
        StringBuilder builder = new StringBuilder(256);
        for (String name : new String[] {"java.version", "java.vendor", "java.home", "os.name", "os.arch", "os.version"}) {
            builder.append("\r\n").append(name).append(": ").append(System.getProperty(name));
        }
        builder.append("\r\n").append("availableProcessors: ").append(Runtime.getRuntime().availableProcessors());
        builder.append("\r\n").append("maxMemory: ").append(Runtime.getRuntime().maxMemory());
        return builder;
    }
}
