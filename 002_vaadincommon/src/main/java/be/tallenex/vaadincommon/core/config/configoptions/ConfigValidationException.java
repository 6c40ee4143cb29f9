package be.tallenex.vaadincommon.core.config.configoptions;

/**
 * Validation failure for a config-option value; the message is meant to be shown to the user.
 */
public class ConfigValidationException extends IllegalArgumentException {

    /**
     * Extends IllegalArgumentException, so handlers for that type also catch this one.
     */
    public ConfigValidationException(String message) {
        super(message);
    }
}
