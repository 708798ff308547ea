/*
 * Enum singleton sharing one Session, created once at enum initialization.
 */
package cfca.sadk.menckit.common.util;

import cfca.sadk.lib.crypto.Session;

/**
 * SADK会话单例
 */
public enum SessionLibs {
    INSTACE;

    private final Session session = new Session();

    public Session session() {
        return session;
    }
}
