/*
 * Receives saves; EditorView shows the message of a thrown SaveException as a notification.
 */
package be.tallenex.vaadincommon.ui.components;

public interface SaveHandler<T> {

    void onSave(SaveEvent<T> saveEvent) throws SaveException;
}
