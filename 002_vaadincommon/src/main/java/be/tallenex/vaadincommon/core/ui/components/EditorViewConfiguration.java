/*
 * Holds editor view options with fluent setup: the static factory starts with the delete button
 * enabled, and metDeleteButton changes that and returns this for chaining.
 */
package be.tallenex.vaadincommon.core.ui.components;

public class EditorViewConfiguration {

    private boolean deleteButtonAvailable = true;

    public static EditorViewConfiguration editorViewConfiguration() {
        return new EditorViewConfiguration();
    }

    public EditorViewConfiguration metDeleteButton(boolean deleteButtonAvailable) {
        this.deleteButtonAvailable = deleteButtonAvailable;
        return this;
    }

    public boolean isDeleteButtonAvailable() {
        return deleteButtonAvailable;
    }
}
