package be.tallenex.vaadincommon.core.ui.components;

/**
 * A delete was refused or failed; the message, when given, is meant to be shown to the user.
 */
public class DeleteException extends Exception {

    public DeleteException() {
        super();
    }

    public DeleteException(String message) {
        super(message);
    }

    public DeleteException(String message, Throwable cause) {
        super(message, cause);
    }
}
