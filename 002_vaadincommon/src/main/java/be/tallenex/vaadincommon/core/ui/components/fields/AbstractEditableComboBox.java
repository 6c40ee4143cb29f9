package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.data.ListBoxItem;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A combo box of {@link ListBoxItem}s whose items can be edited, and to which new items can be
 * added from the text typed in it. The items come from an items loader; an item is edited (or
 * created) in a dialog from the edit dialog provider.
 *
 * <p>Typed text that matches no item goes, in this order, to the silent persister when silent new
 * items are allowed, to a new-item dialog (the provider called with the text and no entity) when
 * new items are allowed, and otherwise to the invalid-item listener.
 *
 * @param <C>      the wrapped combo box
 * @param <TItem>  the type of the items in the dropdown
 * @param <V>      the value of the wrapped combo box (one item, or a set of items)
 * @param <EItem>  the entity an item stands for, as loaded by id
 * @param <EValue> the entity value the dialogs and the saver work on
 */
public abstract class AbstractEditableComboBox<C extends ComboBoxBase<C, TItem, V>, TItem extends ListBoxItem, V, EItem, EValue>
        extends CustomField<V> {

    protected final C comboBox;
    /**
     * Shown only while editing is allowed; a subclass decides what a click does.
     */
    protected final Button editButton;

    protected Function<Long, EItem> entityLoader;
    protected BiFunction<String, EValue, CommonDialog> editDialogProvider;

    private Function<EValue, V> entityToListItem;
    private Supplier<List<TItem>> itemsLoader;
    private BiConsumer<EValue, Consumer<EValue>> entitySaver;
    private Consumer<String> newItemSilentPersister;
    private Consumer<String> newItemCancelledListener;
    private Consumer<String> invalidItemSelectedListener;

    private boolean allowEdit = true;
    private boolean allowNew = true;
    private boolean allowSilentNew;
    private boolean reloadingItems;

    protected AbstractEditableComboBox(C comboBox) {
        super(comboBox.getEmptyValue());
        this.comboBox = comboBox;
        // The combo box refuses a null label, so an item without a caption shows empty.
        comboBox.setItemLabelGenerator(item -> Objects.toString(item.getCaption(), ""));
        comboBox.addCustomValueSetListener(event -> handleTypedValue(event.getDetail()));
        // Every change of the inner box becomes this field's value, except the passing ones of a
        // reload.
        comboBox.addValueChangeListener(event -> {
            updateEditButton();
            if (!reloadingItems) {
                updateValue();
            }
        });

        editButton = new Button(VaadinIcon.EDIT.create());
        editButton.addThemeVariants(ButtonVariant.TERTIARY, ButtonVariant.LUMO_ICON);
        editButton.setAriaLabel(Translations.translate("common.edit"));

        HorizontalLayout layout = new HorizontalLayout(comboBox, editButton);
        layout.setWidthFull();
        layout.setPadding(false);
        layout.setSpacing(false);
        // Aligned to the end, so the button is level with the input rather than with its label.
        layout.setAlignItems(FlexComponent.Alignment.END);
        layout.expand(comboBox);
        add(layout);

        updateCustomValueMode();
        updateEditButton();
    }

    @Override
    protected V generateModelValue() {
        return comboBox.getValue();
    }

    @Override
    protected void setPresentationValue(V value) {
        comboBox.setValue(value);
    }

    /**
     * Opens the edit dialog for the entity, as the provider builds it. Does nothing without a
     * provider, or when the provider gives no dialog.
     */
    protected void editItem(EValue entity) {
        openDialog(null, entity);
    }

    /**
     * Saves an entity through the entity saver, then reloads the items and selects the saved
     * entity. Meant for the dialogs of the edit dialog provider, when they confirm.
     */
    public void saveItem(EValue entity) {
        if (entitySaver == null) {
            return;
        }
        entitySaver.accept(entity, saved -> {
            refreshItems();
            if (saved != null && entityToListItem != null) {
                comboBox.setValue(entityToListItem.apply(saved));
            }
        });
    }

    /**
     * Loads the items again from the items loader. The selection is kept: setting the items clears
     * the box, and the selection is put back without a value change of this field.
     */
    public void refreshItems() {
        if (itemsLoader == null) {
            return;
        }
        V value = comboBox.getValue();
        reloadingItems = true;
        try {
            comboBox.setItems(itemsLoader.get());
            comboBox.setValue(value);
        } finally {
            reloadingItems = false;
        }
        updateValue();
    }

    /**
     * Redraws the items the combo box holds, e.g. after their labels changed, without loading them
     * again.
     */
    public void refreshLazyDataProvider() {
        comboBox.getDataProvider().refreshAll();
    }

    public void setItemLabelGenerator(ItemLabelGenerator<TItem> itemLabelGenerator) {
        comboBox.setItemLabelGenerator(itemLabelGenerator);
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
        updateEditButton();
    }

    public void setAllowNew(boolean allowNew) {
        this.allowNew = allowNew;
        updateCustomValueMode();
    }

    /**
     * Typed text that matches no item is handed to the silent persister, without a dialog.
     */
    public void setAllowSilentNew(boolean allowSilentNew) {
        this.allowSilentNew = allowSilentNew;
        updateCustomValueMode();
    }

    /**
     * Whether the open dropdown shows the selection. A single-select box always opens at its
     * selected item; a multi-select box shows its selected items on top.
     */
    public void setScrollToSelected(boolean scrollToSelected) {
        if (comboBox instanceof MultiSelectComboBox<?> multiSelectComboBox) {
            multiSelectComboBox.setSelectedItemsOnTop(scrollToSelected);
        }
    }

    public void setEntityLoader(Function<Long, EItem> entityLoader) {
        this.entityLoader = entityLoader;
    }

    public void setEntityToListItem(Function<EValue, V> entityToListItem) {
        this.entityToListItem = entityToListItem;
    }

    /**
     * The items are loaded at once, and again on every {@link #refreshItems()}.
     */
    public void setItemsLoader(Supplier<List<TItem>> itemsLoader) {
        this.itemsLoader = itemsLoader;
        refreshItems();
    }

    /**
     * Persists an entity and hands the saved entity to the consumer it receives.
     */
    public void setEntitySaver(BiConsumer<EValue, Consumer<EValue>> entitySaver) {
        this.entitySaver = entitySaver;
    }

    /**
     * Builds the dialog for a new item (the typed text, no entity) or for an existing entity (no
     * text).
     */
    public void setEditDialogProvider(BiFunction<String, EValue, CommonDialog> editDialogProvider) {
        this.editDialogProvider = editDialogProvider;
        updateEditButton();
        updateCustomValueMode();
    }

    public void setNewItemSilentPersister(Consumer<String> newItemSilentPersister) {
        this.newItemSilentPersister = newItemSilentPersister;
        updateCustomValueMode();
    }

    /**
     * Called with the typed text when a new-item dialog closes without the field's value having
     * changed.
     */
    public void setNewItemCancelledListener(Consumer<String> newItemCancelledListener) {
        this.newItemCancelledListener = newItemCancelledListener;
    }

    /**
     * Called with the typed text when it matches no item and no new item may be made of it.
     */
    public void setInvalidItemSelectedListener(Consumer<String> invalidItemSelectedListener) {
        this.invalidItemSelectedListener = invalidItemSelectedListener;
        updateCustomValueMode();
    }

    @Override
    public void setLabel(String label) {
        comboBox.setLabel(label);
    }

    @Override
    public String getLabel() {
        return comboBox.getLabel();
    }

    @Override
    public void setRequiredIndicatorVisible(boolean requiredIndicatorVisible) {
        comboBox.setRequiredIndicatorVisible(requiredIndicatorVisible);
    }

    @Override
    public boolean isRequiredIndicatorVisible() {
        return comboBox.isRequiredIndicatorVisible();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        comboBox.setReadOnly(readOnly);
        updateEditButton();
        updateCustomValueMode();
    }

    private void handleTypedValue(String text) {
        if (allowSilentNew && newItemSilentPersister != null) {
            newItemSilentPersister.accept(text);
        } else if (allowNew && editDialogProvider != null) {
            V before = comboBox.getValue();
            CommonDialog dialog = openDialog(text, null);
            if (dialog != null && newItemCancelledListener != null) {
                // A saved item is selected before the dialog closes; an unchanged value means the
                // dialog was left without saving.
                dialog.addOpenedChangeListener(event -> {
                    if (!event.isOpened() && Objects.equals(before, comboBox.getValue())) {
                        newItemCancelledListener.accept(text);
                    }
                });
            }
        } else if (invalidItemSelectedListener != null) {
            invalidItemSelectedListener.accept(text);
        }
    }

    private CommonDialog openDialog(String newItemValue, EValue entity) {
        if (editDialogProvider == null) {
            return null;
        }
        CommonDialog dialog = editDialogProvider.apply(newItemValue, entity);
        if (dialog != null) {
            dialog.open();
        }
        return dialog;
    }

    /**
     * The box accepts typed text only when something handles it.
     */
    private void updateCustomValueMode() {
        comboBox.setAllowCustomValue(!comboBox.isReadOnly()
                && ((allowSilentNew && newItemSilentPersister != null)
                || (allowNew && editDialogProvider != null)
                || invalidItemSelectedListener != null));
    }

    private void updateEditButton() {
        editButton.setVisible(allowEdit && editDialogProvider != null && !comboBox.isReadOnly());
        V value = comboBox.getValue();
        editButton.setEnabled(value != null && !(value instanceof Collection<?> values && values.isEmpty()));
    }
}
