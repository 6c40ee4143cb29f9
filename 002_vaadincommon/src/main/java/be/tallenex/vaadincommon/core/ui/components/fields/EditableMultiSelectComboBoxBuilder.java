/*
 * Collects settings for an EditableMultiSelectComboBox and applies them in build(), following the
 * same pattern as the single-select builder. There are three type parameters: T for dropdown
 * items, EItem for what entityLoader returns from an id, and EValue for the edited value. Unlike
 * the single-select builder, entityToListItem maps one value to a whole set of list items, and the
 * saver and dialog provider work on EValue rather than on the loaded entity. Flags are always
 * applied with these defaults; callbacks only when set.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.data.ListBoxItem;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * EItem appears only in entityLoader; every other callback is typed on EValue.
 */
public class EditableMultiSelectComboBoxBuilder<T extends ListBoxItem, EItem, EValue> {

    /**
     * A null label becomes an empty string when the combo box is built.
     */
    private String label;
    /**
     * These flags are applied on every build, so their defaults here replace the component's
     * starting values.
     */
    private boolean required = false;
    private boolean readOnly = false;
    private boolean enabled = true;
    private boolean allowEdit = true;
    private boolean allowNew = true;
    private boolean scrollToSelected = true;

    /**
     * Turns an id into the loaded entity type, which may differ from the edited value type.
     */
    private Function<Long, EItem> entityLoader;
    /**
     * Maps one edited value to the full set of list items it stands for, rather than one item per
     * entity.
     */
    private Function<EValue, Set<T>> entityToListItem;
    private Supplier<List<T>> itemsLoader;
    /**
     * Receives the value to save together with a consumer of the same type.
     */
    private BiConsumer<EValue, Consumer<EValue>> entitySaver;
    /**
     * Builds the edit dialog from a string and the edited value.
     */
    private BiFunction<String, EValue, CommonDialog> editDialogProvider;
    private Consumer<String> newItemCancelledListener;
    private Consumer<String> invalidItemSelectedListener;

    public EditableMultiSelectComboBoxBuilder() {
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> label(String label) {
        this.label = label;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> required(boolean required) {
        this.required = required;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> readOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> allowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> allowNew(boolean allowNew) {
        this.allowNew = allowNew;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> scrollToSelected(boolean scrollToSelected) {
        this.scrollToSelected = scrollToSelected;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> entityLoader(Function<Long, EItem> entityLoader) {
        this.entityLoader = entityLoader;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> entityToListItem(Function<EValue, Set<T>> entityToListItem) {
        this.entityToListItem = entityToListItem;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> itemsLoader(Supplier<List<T>> itemsLoader) {
        this.itemsLoader = itemsLoader;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> entitySaver(BiConsumer<EValue, Consumer<EValue>> entitySaver) {
        this.entitySaver = entitySaver;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> editDialogProvider(BiFunction<String, EValue, CommonDialog> editDialogProvider) {
        this.editDialogProvider = editDialogProvider;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> newItemCancelledListener(Consumer<String> listener) {
        this.newItemCancelledListener = listener;
        return this;
    }

    public EditableMultiSelectComboBoxBuilder<T, EItem, EValue> invalidItemSelectedListener(Consumer<String> listener) {
        this.invalidItemSelectedListener = listener;
        return this;
    }

    /**
     * Builds the EditableMultiSelectComboBox with the configured properties.
     *
     * @return A new EditableMultiSelectComboBox instance
     */
    public EditableMultiSelectComboBox<T, EItem, EValue> build() {
        // Each call builds a new component from the current settings; the builder is not reset, so
        // callback instances are shared between components built from it.
        EditableMultiSelectComboBox<T, EItem, EValue> comboBox = new EditableMultiSelectComboBox<>(label != null ? label : "");

        comboBox.setRequiredIndicatorVisible(required);
        comboBox.setReadOnly(readOnly);
        comboBox.setEnabled(enabled);
        comboBox.setAllowEdit(allowEdit);
        comboBox.setAllowNew(allowNew);
        comboBox.setScrollToSelected(scrollToSelected);

        // Null callbacks are skipped, so the component keeps what its constructor gave it.
        if (entityLoader != null) {
            comboBox.setEntityLoader(entityLoader);
        }

        if (entityToListItem != null) {
            comboBox.setEntityToListItem(entityToListItem);
        }

        if (itemsLoader != null) {
            comboBox.setItemsLoader(itemsLoader);
        }

        if (entitySaver != null) {
            comboBox.setEntitySaver(entitySaver);
        }

        if (editDialogProvider != null) {
            comboBox.setEditDialogProvider(editDialogProvider);
        }

        if (newItemCancelledListener != null) {
            comboBox.setNewItemCancelledListener(newItemCancelledListener);
        }

        if (invalidItemSelectedListener != null) {
            comboBox.setInvalidItemSelectedListener(invalidItemSelectedListener);
        }

        return comboBox;
    }
}
