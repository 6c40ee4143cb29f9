/*
 * Checked throwable carrying a Code that tells why access was refused, alongside an optional
 * message.
 */
package be.tallenex.vaadincommon.core.security;

public class AccessDeniedException extends Throwable {
    public enum Code {
        DEFAULT, USER_MISSING, ROLE_MISSING, RIGHTS_MISSING, LICENSE_MISSING, LICENSE_NOT_ASSIGNED
    }

    private Code code;

    /**
     * No message; the code is DEFAULT.
     */
    public AccessDeniedException() {
        this.code = Code.DEFAULT;
    }

    public AccessDeniedException(Code code, String message) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return this.code;
    }
}
