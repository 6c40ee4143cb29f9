/*
 * Fluent settings for EditorView. The delete button is on unless metDeleteButton(false) is called
 * before an EditorView is built, because the EditorView constructor reads this setting only once.
 */
package be.tallenex.vaadincommon.ui.components;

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
