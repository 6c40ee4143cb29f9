package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.data.ListBoxItem;

import com.vaadin.flow.component.customfield.CustomField;

/**
 * A field whose value is an entity (or a set of entities) of type E, chosen in an editable combo
 * box of list items. It holds either a single-select or a multi-select box; subclasses configure
 * the box, add it to the field and convert between its items and the field's value.
 *
 * @param <TItem> the type of the items in the dropdown
 * @param <E>     the entity an item stands for
 * @param <V>     the value of the field: E, or a set of E
 */
public abstract class AbstractEntityComboBox<TItem extends ListBoxItem, E, V> extends CustomField<V> {

    private final EditableComboBox<TItem, E> singleSelectCombobox;
    private final EditableMultiSelectComboBox<TItem, E, V> multiSelectCombobox;

    /**
     * A single-select field.
     */
    protected AbstractEntityComboBox(String label) {
        this(label, false);
    }

    /**
     * A multi-select field when multiSelect is true. Only the box of the chosen kind exists; the
     * getter of the other kind returns null.
     */
    protected AbstractEntityComboBox(String label, boolean multiSelect) {
        singleSelectCombobox = multiSelect ? null : new EditableComboBox<>(label);
        multiSelectCombobox = multiSelect ? new EditableMultiSelectComboBox<>(label) : null;
    }

    public EditableComboBox<TItem, E> getSingleSelectCombobox() {
        return singleSelectCombobox;
    }

    public EditableMultiSelectComboBox<TItem, E, V> getMultiSelectCombobox() {
        return multiSelectCombobox;
    }

    /**
     * Loads the items of the box again.
     */
    public void refreshItems() {
        if (singleSelectCombobox != null) {
            singleSelectCombobox.refreshItems();
        } else {
            multiSelectCombobox.refreshItems();
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        if (singleSelectCombobox != null) {
            singleSelectCombobox.setReadOnly(readOnly);
        } else {
            multiSelectCombobox.setReadOnly(readOnly);
        }
    }
}
