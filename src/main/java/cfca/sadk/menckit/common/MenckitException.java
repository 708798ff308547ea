/*
 * Checked exception that carries an Errcode. Every constructor builds its message through
 * Errcode.format, so the message starts with the hex code and description, with an optional detail
 * after "&".
 */
package cfca.sadk.menckit.common;

/**
 * 异常封装
 * 
 *
 */
public class MenckitException extends Exception {

    private static final long serialVersionUID = -1959663832749696651L;

    private final Errcode errCode;

    public MenckitException(Errcode code) {
        // A null code makes code.format() throw a NullPointerException before the exception is
        // built.
        super(code.format());
        this.errCode = code;
    }

    public MenckitException(Errcode code, String message) {
        super(code.format(message));
        this.errCode = code;
    }

    public MenckitException(Errcode code, Throwable cause) {
        super(code.format(), cause);
        this.errCode = code;
    }

    public MenckitException(Errcode code, String message, Throwable cause) {
        super(code.format(message), cause);
        this.errCode = code;
    }

    public int getErrCode() {
        // Returns the signed int, so codes in the 0xcf8… range come back negative.
        return errCode.code;
    }

    public String getErrCodex() {
        // Gives the code as 8 hex digits, e.g. "0xcf800010", regardless of its sign as an int.
        return String.format("0x%08x", errCode.code);
    }

    public String getErrDesc() {
        // Gives only the code and description, without any detail passed to the constructor.
        return errCode.format();
    }

}
