/*
 * Base class for a multi-select field that lists the users of one account, with a set of
 * subclass-defined entities as its model value. The constructor sets up the parent's inner
 * multi-select combobox. Items come from the user service for the stored account id, ids are
 * turned into entities by the subclass's loadEntity, and entity sets are mapped back to list items
 * for display. Every selection change calls the parent's updateValue, and subclasses build the
 * model value in generateModelValue.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.dto.AccountUserListItem;
import be.tallenex.vaadincommon.core.services.UserService;

import com.vaadin.flow.component.combobox.MultiSelectComboBox;

import java.util.List;
import java.util.Set;

public abstract class AbstractAccountUserMultiSelectComboBox<E>
        extends AbstractEntityComboBox<AccountUserListItem, E, Set<E>> {

    protected final UserService userService;

    protected final Long accountId;

    public AbstractAccountUserMultiSelectComboBox(Long accountId, String label) {
        // Passes true as the second argument, where the single-select application list field calls
        // super(label) only.
        super(label, true);
        this.accountId = accountId;
        // The service is fetched from the application context because the component is created
        // with new and receives no injection.
        this.userService = ApplicationContextProvider.getBean(UserService.class);
        getMultiSelectCombobox().comboBox.setAutoExpand(MultiSelectComboBox.AutoExpandMode.BOTH);
        getMultiSelectCombobox().setWidthFull();
        // Editing and both kinds of new-item creation are off, so only existing account users can
        // be picked.
        getMultiSelectCombobox().setAllowEdit(false);
        getMultiSelectCombobox().setAllowNew(false);
        getMultiSelectCombobox().setAllowSilentNew(false);
        getMultiSelectCombobox().setItemsLoader(this::loadItems);
        getMultiSelectCombobox().setEntityLoader(this::loadEntity);
        getMultiSelectCombobox().setEntityToListItem(this::entityToListItem);
        getMultiSelectCombobox().addValueChangeListener(e -> updateValue());
        setWidthFull();
        add(getMultiSelectCombobox());
    }

    /**
     * Each load asks the service for the current users of accountId; the id is passed through as
     * given, even when it is null.
     */
    private List<AccountUserListItem> loadItems() {
        return userService.getAccountUsersAsListItems(accountId);
    }

    protected abstract E loadEntity(Long id);

    protected abstract Set<AccountUserListItem> entityToListItem(Set<E> values);

    @Override
    protected abstract Set<E> generateModelValue();

    @Override
    protected void setPresentationValue(Set<E> value) {
        // A null model value clears the selection; otherwise the subclass maps the entity set to
        // the matching list items.
        if (value != null) {
            getMultiSelectCombobox().setValue(entityToListItem(value));
        } else {
            getMultiSelectCombobox().setValue(null);
        }
    }
}
