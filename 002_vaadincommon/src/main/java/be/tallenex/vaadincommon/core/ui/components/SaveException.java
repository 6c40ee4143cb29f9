package be.tallenex.vaadincommon.core.ui.components;

/**
 * A save was refused or failed; the message is meant to be shown to the user.
 */
public class SaveException extends Exception {

    public SaveException(String message) {
        super(message);
    }

    public SaveException(String message, Throwable cause) {
        super(message, cause);
    }
}
