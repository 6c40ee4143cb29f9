/*
 * Checked exception that carries a UserExceptionType beside the usual message and cause, so
 * callers can branch on the kind of failure. Because it extends Throwable directly, catch blocks
 * for Exception do not catch it.
 */
package be.tallenex.vaadincommon.core.services;

public class UserException extends Throwable {

    private final UserExceptionType type;

    public UserException() {
        // Defaults the type to UNDEFINED, so this form never leaves the type null.
        this(UserExceptionType.UNDEFINED);
    }

    public UserException(UserExceptionType type) {
        this.type = type;
    }

    public UserException(UserExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    public UserException(UserExceptionType type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public UserException(UserExceptionType type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public UserException(UserExceptionType type, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.type = type;
    }

    public UserExceptionType getType() {
        return type;
    }
}
