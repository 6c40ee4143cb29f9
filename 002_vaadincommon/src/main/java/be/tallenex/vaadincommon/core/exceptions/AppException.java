/*
 * Runtime exception that carries a translation key, its format parameters and a severity.
 * CommonErrorHandler uses these to choose a message dialog and to translate its text.
 */
package be.tallenex.vaadincommon.core.exceptions;

public abstract class AppException extends RuntimeException {

    private AppExceptionSeverity severity;
    private final String key;
    private final Object[] params;

    protected AppException(AppExceptionSeverity severity, String key, Object... params) {
        // Because the key is passed to super, getMessage returns the untranslated key.
        super(key);
        this.severity = severity;
        this.key = key;
        this.params = params;
    }

    /**
     * The severity defaults to ERROR.
     */
    protected AppException(String key, Object... params) {
        this(AppExceptionSeverity.ERROR, key, params);
    }

    public String key() {
        return key;
    }

    public Object[] params() {
        return params;
    }

    public AppExceptionSeverity getSeverity() {
        return severity;
    }
}
