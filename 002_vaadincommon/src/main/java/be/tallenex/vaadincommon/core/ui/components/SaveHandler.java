/*
 * Callback for saving, where an implementation may reject the save by throwing SaveException.
 */
package be.tallenex.vaadincommon.core.ui.components;

public interface SaveHandler<T> {

    void onSave(SaveEvent<T> event) throws SaveException;
}
