/*
 * Binds a single-select combo box to full ApplicationListItem entities: the model value is the
 * entity itself. Going from model to display wraps the entity's id, value, label and display order
 * in a list-box item. Going back reloads the entity by the selected wrapper's id through the
 * service.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.data.ApplicationListItem;

public class ApplicationListComboBox extends AbstractApplicationListComboBox<ApplicationListItem> {
    public ApplicationListComboBox(Long accountId, String label, String listCode) {
        super(accountId, label, listCode);
    }

    @Override
    protected ApplicationListItem toModelValue(ApplicationListItem saved) {
        return saved;
    }

    @Override
    protected ApplicationListItem generateModelValue() {
        ApplicationListItemListBoxItem listBoxItem = getSingleSelectCombobox().getValue();
        if (listBoxItem == null) {
            return null;
        }

        // The stored entity is reloaded instead of being rebuilt from the wrapper; if no item has
        // that id, the model value becomes null.
        return service.loadItemById(listBoxItem.getId()).orElse(null);
    }

    @Override
    protected ApplicationListItem loadEntity(Long id) {
        return service.loadItemById(id).orElse(null);
    }

    @Override
    protected ApplicationListItemListBoxItem entityToListItem(ApplicationListItem item) {
        return new ApplicationListItemListBoxItem(item.getId(), item.getValue(), item.getLabel(), item.getDisplayOrder());
    }

    @Override
    protected ApplicationListItem toEntity(ApplicationListItem item) {
        return item;
    }

    @Override
    public boolean isNew(ApplicationListItem item) {
        // An item that has no id yet counts as new, as does no item at all.
        return item == null || item.getId() == null;
    }
}
