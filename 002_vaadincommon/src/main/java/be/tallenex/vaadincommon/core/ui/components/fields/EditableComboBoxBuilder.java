/*
 * Collects settings for an EditableComboBox through chained setters, then build() creates the
 * component and applies everything in one pass. Each setter stores its value and returns the same
 * builder, so calls can come in any order and the last call for a property wins. The flags are
 * always applied with the defaults shown here. The callbacks are applied only when they were set,
 * so unset ones leave the new combo box as constructed.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.data.ListBoxItem;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Builder class for creating EditableComboBox instances with a fluent API.
 *
 * @param <T> The type of item used in the dropdown list (must implement ListBoxItem)
 * @param <E> The type of the entity being edited
 */
public class EditableComboBoxBuilder<T extends ListBoxItem, E> {

    /**
     * Left null unless set; build() turns a null label into an empty string.
     */
    private String label;
    /**
     * All seven flags are pushed onto the component on every build, so these defaults override
     * whatever the component itself starts with.
     */
    private boolean required = false;
    private boolean readOnly = false;
    private boolean enabled = true;
    private boolean allowEdit = true;
    private boolean allowNew = true;
    private boolean scrollToSelected = true;

    /**
     * Resolves a selected item's id to the entity; EditableComboBox's edit button uses it and does
     * nothing when it returns null.
     */
    private Function<Long, E> entityLoader;
    /**
     * Converts an entity into the list item the dropdown shows for it.
     */
    private Function<E, T> entityToListItem;
    private Supplier<List<T>> itemsLoader;
    private BiConsumer<E, Consumer<E>> entitySaver;
    /**
     * Builds the edit dialog from a string and the entity; the edit button opens editing only when
     * both this and entityLoader are present.
     */
    private BiFunction<String, E, CommonDialog> editDialogProvider;
    /**
     * The two listeners each receive a String from the combo box and stay unset unless given here.
     */
    private Consumer<String> newItemCancelledListener;
    private Consumer<String> invalidItemSelectedListener;

    public EditableComboBoxBuilder() {
    }

    public EditableComboBoxBuilder<T, E> label(String label) {
        this.label = label;
        return this;
    }

    public EditableComboBoxBuilder<T, E> required(boolean required) {
        this.required = required;
        return this;
    }

    public EditableComboBoxBuilder<T, E> readOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public EditableComboBoxBuilder<T, E> enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public EditableComboBoxBuilder<T, E> allowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
        return this;
    }

    public EditableComboBoxBuilder<T, E> allowNew(boolean allowNew) {
        this.allowNew = allowNew;
        return this;
    }

    public EditableComboBoxBuilder<T, E> scrollToSelected(boolean scrollToSelected) {
        this.scrollToSelected = scrollToSelected;
        return this;
    }

    public EditableComboBoxBuilder<T, E> entityLoader(Function<Long, E> entityLoader) {
        this.entityLoader = entityLoader;
        return this;
    }

    public EditableComboBoxBuilder<T, E> entityToListItem(Function<E, T> entityToListItem) {
        this.entityToListItem = entityToListItem;
        return this;
    }

    public EditableComboBoxBuilder<T, E> itemsLoader(Supplier<List<T>> itemsLoader) {
        this.itemsLoader = itemsLoader;
        return this;
    }

    public EditableComboBoxBuilder<T, E> entitySaver(BiConsumer<E, Consumer<E>> entitySaver) {
        this.entitySaver = entitySaver;
        return this;
    }

    public EditableComboBoxBuilder<T, E> editDialogProvider(BiFunction<String, E, CommonDialog> editDialogProvider) {
        this.editDialogProvider = editDialogProvider;
        return this;
    }

    public EditableComboBoxBuilder<T, E> newItemCancelledListener(Consumer<String> listener) {
        this.newItemCancelledListener = listener;
        return this;
    }

    public EditableComboBoxBuilder<T, E> invalidItemSelectedListener(Consumer<String> listener) {
        this.invalidItemSelectedListener = listener;
        return this;
    }

    /**
     * Builds the EditableComboBox with the configured properties.
     *
     * @return A new EditableComboBox instance
     */
    public EditableComboBox<T, E> build() {
        // The builder keeps its state after build(), so several calls create separate combo boxes
        // that share the same callback instances.
        EditableComboBox<T, E> comboBox = new EditableComboBox<T, E>(label != null ? label : "");

        comboBox.setRequiredIndicatorVisible(required);
        comboBox.setReadOnly(readOnly);
        comboBox.setEnabled(enabled);
        comboBox.setAllowEdit(allowEdit);
        comboBox.setAllowNew(allowNew);
        comboBox.setScrollToSelected(scrollToSelected);

        // Each callback is passed on only when non-null, so leaving one unset never clears
        // anything on the component.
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
