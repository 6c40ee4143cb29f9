/*
 * Declares success, failure and cancel hooks whose defaults throw a RuntimeException, so
 * implementers must override whichever hooks get invoked.
 */
package be.tallenex.vaadincommon.core.callback;

public interface Callback {

    default void onSuccess() {
        throw new RuntimeException("Method onSuccess is not implemented!");
    }

    default void onFailure(Throwable t) {
        throw new RuntimeException("Method onFailure is not implemented!");
    }

    default void onCancel() {
        throw new RuntimeException("Method onCancel is not implemented!");
    }
}
