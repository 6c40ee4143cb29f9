package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.data.ListBoxItem;

import com.vaadin.flow.component.combobox.ComboBox;

/**
 * A specialized ComboBox component that supports editing and creating new items.
 * It extends AbstractEditableComboBox and implements a EditableComboBox with a ComboBox.
 *
 * @param <TItem> The type of item used in the dropdown list (must implement ListBoxItem)
 * @param <EItem> The type of the entity being edited
 */
public class EditableComboBox<TItem extends ListBoxItem, EItem> extends AbstractEditableComboBox<ComboBox<TItem>, TItem, TItem, EItem, EItem> {

    /**
     * Creates a new EditableComboBox with an empty label.
     */
    public EditableComboBox() {
        this("");
    }

    /**
     * Creates a new EditableComboBox with the specified label.
     *
     * @param label The label for the ComboBox
     */
    public EditableComboBox(String label) {
        super(new ComboBox<>(label));
        // Only the edit button is wired here. handleEdit does nothing unless a value is selected
        // and both an entity loader and an edit dialog provider are set.
        editButton.addClickListener(event -> handleEdit());
    }

    /**
     * Handles the edit button click event.
     * Shows a dialog to edit the selected item.
     */
    private void handleEdit() {
        TItem selectedItem = comboBox.getValue();
        if (selectedItem != null && entityLoader != null && editDialogProvider != null) {
            EItem entity = entityLoader.apply(selectedItem.getId());
            // The loader may return null for an id that no longer exists. In that case no edit
            // dialog opens.
            if (entity == null) {
                return;
            }
            editItem(entity);
        }
    }
}
