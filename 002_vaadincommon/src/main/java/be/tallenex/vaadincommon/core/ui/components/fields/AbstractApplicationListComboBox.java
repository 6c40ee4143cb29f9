/*
 * Base class for a single-select field over the items of one named application list for one
 * account. The constructor resolves the list through the service and throws if it does not exist.
 * It then sets up the inner single-select combobox: labels come from the translation cache by item
 * id, items come from the service sorted by the list's comparator, and the subclass converts
 * between entities and list items. Typed text can be stored directly through persistNewItem, and
 * an edit-dialog provider builds a form for value, label and description. Both save paths end the
 * same way: notify success, reload items, set the model and displayed value to the saved item,
 * then tell the optional ItemAddedListener.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.ApplicationListItemFactory;
import be.tallenex.vaadincommon.core.services.ApplicationListComboBoxService;
import be.tallenex.vaadincommon.core.services.ApplicationListItemTranslationCache;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

import java.util.List;

public abstract class AbstractApplicationListComboBox<E> extends AbstractEntityComboBox<ApplicationListItemListBoxItem, E, E> {
    protected final ApplicationListComboBoxService service;
    private final String listCode;
    private final Long accountId;
    private final ApplicationList applicationList;
    private final ApplicationListItemTranslationCache itemTranslationCache;
    /**
     * Optional, and null until setItemAddedListener is called; fireItemAdded skips the callback
     * while it is null.
     */
    private ItemAddedListener itemAddedListener;
    private final ApplicationListItemFactory applicationListItemFactory;

    public AbstractApplicationListComboBox(Long accountId, String label, String listCode) {
        super(label);
        this.accountId = accountId;
        this.listCode = listCode;
        this.service = ApplicationContextProvider.getBean(ApplicationListComboBoxService.class);
        this.itemTranslationCache = ApplicationContextProvider.getBean(ApplicationListItemTranslationCache.class);
        this.applicationListItemFactory = ApplicationContextProvider.getBean(ApplicationListItemFactory.class);
        // The list is loaded once, at construction. If no list has this code, construction fails
        // with a RuntimeException that names the code, so applicationList is set in every
        // constructed instance.
        applicationList = service.loadApplicationList(listCode, accountId).orElseThrow(() -> new RuntimeException("No application list exists with name " + listCode));

        getSingleSelectCombobox().setWidthFull();
        // The label uses only the item's id, looked up in the translation cache, and ignores the
        // item's own label text.
        getSingleSelectCombobox().setItemLabelGenerator(item -> itemTranslationCache.getLabelById(item.getId()));
        getSingleSelectCombobox().setAllowEdit(false);
        getSingleSelectCombobox().setAllowNew(false);
        // Silent creation is on and wired to persistNewItem below, while the other new-item mode
        // and editing are off.
        getSingleSelectCombobox().setAllowSilentNew(true);
        getSingleSelectCombobox().setEntityLoader(this::loadEntity);
        getSingleSelectCombobox().setEntityToListItem(this::entityToListItem);
        getSingleSelectCombobox().setItemsLoader(this::loadItems);
        getSingleSelectCombobox().setEditDialogProvider(this::createEditDialog);
        getSingleSelectCombobox().setNewItemSilentPersister(this::persistNewItem);
        getSingleSelectCombobox().addValueChangeListener(e -> updateValue());
        setWidthFull();
        add(getSingleSelectCombobox());
    }

    /**
     * Creates the item in this list with the service's current locale and then selects it.
     */
    private void persistNewItem(String value) {
        String locale = service.getCurrentLocale();
        ApplicationListItem saved = service.createNewItem(value, applicationList, locale);
        Notification notification = Notification.show("Item saved successfully", 3000, Notification.Position.BOTTOM_START);
        notification.addThemeVariants(NotificationVariant.SUCCESS);
        // Items are reloaded before the value is set, so the saved item is among the loaded items
        // when it is selected.
        refreshItems();
        E savedValue = toModelValue(saved);
        // Passing true reports the change as coming from the client, so value-change listeners
        // treat it like a user edit.
        setModelValue(savedValue, true);
        // setModelValue does not update the combobox itself, so the displayed value is pushed
        // separately.
        setPresentationValue(savedValue);
        fireItemAdded(saved);
    }

    protected abstract E toModelValue(ApplicationListItem saved);

    private void fireItemAdded(ApplicationListItem saved) {
        if (itemAddedListener == null) {
            return;
        }
        itemAddedListener.onItemAded(saved);
    }

    @Override
    protected abstract E generateModelValue();

    @Override
    protected void setPresentationValue(E value) {
        // Update the displayed value in the combobox
        if (value != null) {
            // A null value clears the combobox; otherwise the subclass maps the entity to its list
            // item.
            getSingleSelectCombobox().setValue(entityToListItem(value));
        } else {
            getSingleSelectCombobox().setValue(null);
        }
    }


    private List<ApplicationListItemListBoxItem> loadItems() {
        List<ApplicationListItemListBoxItem> items = service.loadListBoxItemsByListCode(accountId, listCode);
        // Sorts the service's list in place with the list's own comparator, so the service must
        // return a modifiable list.
        items.sort(applicationList.createComparator());
        return items;
    }

    protected abstract E loadEntity(Long id);

    protected abstract ApplicationListItemListBoxItem entityToListItem(E value);

    /**
     * Creates a dialog for editing/creating an item.
     *
     * @param newItemValue the value from the new item search (if creating new)
     * @param item         the existing item (if editing)
     * @return the dialog component
     */
    private CommonDialog createEditDialog(String newItemValue, E item) {
        // isNew is asked with the raw argument, which may be null when the dialog is opened for a
        // new entry.
        boolean isNew = isNew(item);
        // Without an existing item, a blank one comes from the factory; otherwise the subclass
        // turns the model value into the entity to edit.
        ApplicationListItem editItem = item != null ? toEntity(item) : applicationListItemFactory.buildApplicationListItem();
        return createEditDialogInternal(newItemValue, editItem, isNew);
    }

    /**
     * Used only by createEditDialog to get the entity to edit.
     */
    protected abstract ApplicationListItem toEntity(E item);

    /**
     * Decides the dialog title and whether the item is attached to this list and marked active
     * before editing.
     */
    public abstract boolean isNew(E item);

    /**
     * Creates a dialog for editing/creating an item.
     *
     * @param newItemValue the value from the new item search (if creating new)
     * @param item         the existing item (if editing)
     * @return the dialog component
     */
    private CommonDialog createEditDialogInternal(String newItemValue, ApplicationListItem item, boolean isNew) {
        // Set the list for new items
        if (isNew && applicationList != null) {
            // New items are linked to this list and set active before the form is filled, so the
            // saved item belongs to the list.
            item.setList(applicationList);
            item.setActive(true);
        }

        // Create dialog
        CommonDialog dialog = new CommonDialog(isNew ? "New Item" : "Edit Item");
        dialog.setContentWidth(500);

        // Create form content
        FormLayout formLayout = new FormLayout();
        TextField valueField = new TextField("Value");
        valueField.setWidthFull();
        valueField.setRequired(true);
        valueField.setPlaceholder("Enter value...");

        TextField labelField = new TextField("Label");
        labelField.setWidthFull();
        labelField.setPlaceholder("Enter label (optional)...");

        TextArea descriptionField = new TextArea("Description");
        descriptionField.setWidthFull();
        descriptionField.setMaxLength(500);
        descriptionField.setPlaceholder("Enter description (optional)...");

        formLayout.add(valueField, labelField, descriptionField);
        // A minimum width of "0" with one column keeps the three fields stacked at every screen
        // width.
        formLayout.setResponsiveSteps(new com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep("0", 1));

        dialog.setContent(formLayout);

        // Create binder for validation
        Binder<ApplicationListItem> binder = new Binder<>(ApplicationListItem.class);
        // Only the value is required; label and description may stay empty.
        binder.forField(valueField)
                .asRequired("Value is required")
                .bind(ApplicationListItem::getValue, ApplicationListItem::setValue);
        binder.forField(labelField)
                .bind(ApplicationListItem::getLabel, ApplicationListItem::setLabel);
        binder.forField(descriptionField)
                .bind(ApplicationListItem::getDescription, ApplicationListItem::setDescription);

        // Load the item's values into the form
        binder.readBean(item);
        // The typed search text fills the value field, for new items only and after readBean so it
        // is not overwritten.
        if (isNew && newItemValue != null) {
            valueField.setValue(newItemValue);
        }

        // Save button
        Button saveButton = new Button("Save", e -> {
            // writeBeanIfValid writes the fields into the item only when every validator passes;
            // otherwise the item stays unchanged and a warning is shown.
            if (binder.writeBeanIfValid(item)) {
                try {
                    // Any exception from saving shows its message in an error notification and
                    // leaves the dialog open for another try.
                    ApplicationListItem saved = service.saveItem(item);
                    Notification notification = Notification.show("Item saved successfully", 3000, Notification.Position.BOTTOM_START);
                    notification.addThemeVariants(NotificationVariant.SUCCESS);
                    // After the dialog closes, the same steps as in persistNewItem follow: reload
                    // items, set model and displayed value, notify the listener.
                    dialog.close();
                    refreshItems();
                    setModelValue(toModelValue(saved), true);
                    setPresentationValue(toModelValue(saved));
                    fireItemAdded(saved);
                } catch (Exception ex) {
                    Notification notification = Notification.show("Error saving item: " + ex.getMessage(), 5000, Notification.Position.BOTTOM_START);
                    notification.addThemeVariants(NotificationVariant.ERROR);
                }
            } else {
                Notification.show("Please fix validation errors", 3000, Notification.Position.BOTTOM_START);
            }
        });
        saveButton.addThemeVariants(ButtonVariant.PRIMARY);

        // Cancel button
        Button cancelButton = new Button("Cancel", e -> dialog.close());

        // Cancel only closes the dialog; because the item is written only on a valid Save,
        // cancelling leaves the item as it was.
        dialog.addRightFooterComponent(cancelButton);
        dialog.addRightFooterComponent(saveButton);

        return dialog;
    }

    public void setItemAddedListener(ItemAddedListener itemAddedListener) {
        this.itemAddedListener = itemAddedListener;
    }

    /**
     * Called with the saved entity after a new item is stored or a dialog save succeeds; the
     * multi-select field uses it too.
     */
    public interface ItemAddedListener {
        void onItemAded(ApplicationListItem saved);
    }
}
