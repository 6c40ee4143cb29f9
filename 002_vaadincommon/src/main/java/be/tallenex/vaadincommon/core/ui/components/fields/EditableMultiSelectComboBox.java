package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.data.ListBoxItem;

import com.vaadin.flow.component.combobox.MultiSelectComboBox;

import java.util.Set;

/**
 * A specialized ComboBox component that supports selecting multiple items.
 * <p>
 * T: The type of item used in the dropdown list (must implement ListBoxItem)
 * EItem: The type of the entity being edited
 * EValue: The type of the edited value
 */
public class EditableMultiSelectComboBox<T extends ListBoxItem, EItem, EValue> extends AbstractEditableComboBox<MultiSelectComboBox<T>, T, Set<T>, EItem, EValue> {

    /**
     * The label defaults to an empty string.
     */
    public EditableMultiSelectComboBox() {
        this("");
    }

    public EditableMultiSelectComboBox(String label) {
        // This class registers no edit-button listener, unlike EditableComboBox.
        super(new MultiSelectComboBox<>(label));
    }

}
