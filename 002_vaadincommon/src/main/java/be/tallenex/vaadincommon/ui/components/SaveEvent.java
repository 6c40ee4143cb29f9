/*
 * Carries the bean that EditorView hands to a SaveHandler after writing the form.
 */
package be.tallenex.vaadincommon.ui.components;

public class SaveEvent<T> extends ActionEvent<T> {

    public SaveEvent(T value) {
        super(value);
    }

}
