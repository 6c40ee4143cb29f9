package be.tallenex.vaadincommon.core.exceptions;

/**
 * Thrown when an unexpected technical error occurs. This is not supposed to be a functional error.
 * <p>
 * Examples:
 * - NullPointerException
 * - RuntimeException
 * - Errors in third-party libraries
 */
public class TechnicalException extends AppException {

    /**
     * The cause is attached with initCause after super(...); the JDK allows initCause only once
     * per instance.
     */
    public TechnicalException(String i18nKey, Throwable t, Object... params) {
        super(i18nKey, params);
        initCause(t);
    }

    public TechnicalException(AppExceptionSeverity severity, Throwable t, String i18nKey, Object... params) {
        super(severity, i18nKey, params);
        initCause(t);
    }

}
