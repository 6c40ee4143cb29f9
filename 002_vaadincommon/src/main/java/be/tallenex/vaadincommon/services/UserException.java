/*
 * Checked exception carrying a UserExceptionType, so callers can branch on the kind of failure
 * instead of parsing its message; because it extends Throwable directly, every method throwing it
 * must declare it.
 */
package be.tallenex.vaadincommon.services;

public class UserException extends Throwable {

	private final UserExceptionType type;

	/**
	 * The no-argument form records UNDEFINED and carries no message.
	 */
	public UserException() {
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
