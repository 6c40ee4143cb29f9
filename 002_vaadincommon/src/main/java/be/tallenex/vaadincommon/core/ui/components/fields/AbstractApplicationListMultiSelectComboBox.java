/*
 * Multi-select version of the application list field: the model value is a set of entities taken
 * from one named list for one account. The constructor resolves the list and throws if it is
 * missing. It then sets up the inner multi-select combobox: labels come from the translation
 * cache, items come from the service, the subclass converts entity sets to list items, and typed
 * text is stored through persistNewItem. No edit dialog is wired here. After a silent save, the
 * new entity joins the current selection and the shared ItemAddedListener interface is notified.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.services.ApplicationListComboBoxService;
import be.tallenex.vaadincommon.core.services.ApplicationListItemTranslationCache;

import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Abstract MultiSelectComboBox component for application list items.
 *
 * @param <E> the entity type (e.g., value object or entity)
 */
public abstract class AbstractApplicationListMultiSelectComboBox<E> extends AbstractEntityComboBox<ApplicationListItemListBoxItem, E, Set<E>> {
    protected final ApplicationListComboBoxService service;
    private final String listCode;
    private final Long accountId;
    /**
     * Protected so subclasses can read the list resolved in the constructor.
     */
    protected final ApplicationList applicationList;
    private final ApplicationListItemTranslationCache itemTranslationCache;
    /**
     * Reuses the single-select field's listener interface, so one listener type works with both
     * fields.
     */
    private AbstractApplicationListComboBox.ItemAddedListener itemAddedListener;

    public AbstractApplicationListMultiSelectComboBox(Long accountId, String label, String listCode) {
        super(label, true);
        this.accountId = accountId;
        this.listCode = listCode;
        this.service = ApplicationContextProvider.getBean(ApplicationListComboBoxService.class);
        this.itemTranslationCache = ApplicationContextProvider.getBean(ApplicationListItemTranslationCache.class);
        // Fails construction with a RuntimeException naming the code when no list matches, exactly
        // like the single-select field.
        applicationList = service.loadApplicationList(listCode, accountId).orElseThrow(() -> new RuntimeException("No application list exists with name " + listCode));

        getMultiSelectCombobox().setWidthFull();
        getMultiSelectCombobox().setItemLabelGenerator(item -> itemTranslationCache.getLabelById(item.getId()));
        getMultiSelectCombobox().setAllowEdit(false);
        getMultiSelectCombobox().setAllowNew(false);
        getMultiSelectCombobox().setAllowSilentNew(true);
        getMultiSelectCombobox().setEntityLoader(this::loadEntity);
        getMultiSelectCombobox().setEntityToListItem(this::entityToListItem);
        getMultiSelectCombobox().setItemsLoader(this::loadItems);
        getMultiSelectCombobox().setNewItemSilentPersister(this::persistNewItem);
        getMultiSelectCombobox().addValueChangeListener(e -> updateValue());
        setWidthFull();
        add(getMultiSelectCombobox());
    }

    /**
     * Stores the text as a new item of this list in the current locale and adds it to the
     * selection rather than replacing it.
     */
    private void persistNewItem(String value) {
        String locale = service.getCurrentLocale();
        ApplicationListItem saved = service.createNewItem(value, applicationList, locale);
        Notification notification = Notification.show("Item saved successfully", 3000, Notification.Position.BOTTOM_START);
        notification.addThemeVariants(NotificationVariant.SUCCESS);
        // Copies the current selection into a new set, treating null as empty, so the field's own
        // set is not changed; for example a selection {A, B} becomes {A, B, C} after saving C.
        Set<E> values = new HashSet<>(Optional.ofNullable(getValue()).orElse(new HashSet<>()));
        // The copy is taken before the items are reloaded, and the reload happens before the new
        // selection is set.
        refreshItems();
        values.add(toModelValue(saved));
        // Passing true reports the change as coming from the client; the displayed selection is
        // then updated separately.
        setModelValue(values, true);
        setPresentationValue(values);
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
    protected abstract Set<E> generateModelValue();

    @Override
    protected void setPresentationValue(Set<E> value) {
        // Update the displayed value in the combobox
        if (value != null) {
            // A null set clears the selection; otherwise the subclass maps the whole set to list
            // items.
            getMultiSelectCombobox().setValue(entityToListItem(value));
        } else {
            getMultiSelectCombobox().setValue(null);
        }
    }


    private List<ApplicationListItemListBoxItem> loadItems() {
        // Unlike the single-select field, the items are not sorted and keep the order the service
        // returns.
        return service.loadListBoxItemsByListCode(accountId, listCode);
    }

    protected abstract E loadEntity(Long id);

    protected abstract Set<ApplicationListItemListBoxItem> entityToListItem(Set<E> value);

    protected abstract ApplicationListItem toEntity(E item);

    public abstract boolean isNew(E item);

    public void setItemAddedListener(AbstractApplicationListComboBox.ItemAddedListener itemAddedListener) {
        this.itemAddedListener = itemAddedListener;
    }
}
