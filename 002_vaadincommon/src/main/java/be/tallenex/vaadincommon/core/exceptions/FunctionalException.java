package be.tallenex.vaadincommon.core.exceptions;

/**
 * Thrown when the user attempts to perform an action that should be blocked.
 * <p>
 * This is the very opposite of {@link TechnicalException} – it is expected and regular.
 * <p>
 * Examples:
 * - User performs an action they're not allowed to
 * - Validation errors
 */
public class FunctionalException extends AppException {

    /**
     * The key and params are passed to AppException unchanged; the second constructor also sets a
     * severity.
     */
    public FunctionalException(String i18nKey, Object... params) {
        super(i18nKey, params);
    }

    public FunctionalException(AppExceptionSeverity severity, String i18nKey, Object... params) {
        super(severity, i18nKey, params);
    }
}
