/*
 * Single-select combo box whose model value is only the selected list item's id (Long). Any step
 * that needs the real item, such as display or conversion to an entity, looks it up with
 * service.loadItemById. Resolving the model value itself only reads the id from the selected
 * wrapper.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.data.ApplicationListItem;

public class ApplicationListIdComboBox extends AbstractApplicationListComboBox<Long> {
    public ApplicationListIdComboBox(Long accountId, String label, String listCode) {
        super(accountId, label, listCode);
    }

    @Override
    protected Long toModelValue(ApplicationListItem saved) {
        return saved.getId();
    }

    @Override
    protected Long generateModelValue() {
        ApplicationListItemListBoxItem wrapper = getSingleSelectCombobox().getValue();
        return wrapper != null ? wrapper.getId() : null;
    }

    @Override
    protected Long loadEntity(Long id) {
        // Here the model's own entity is the id, so loading by id simply hands it back.
        return id;
    }

    @Override
    protected ApplicationListItemListBoxItem entityToListItem(Long id) {
        // Gives null when no stored item has this id, so nothing can be shown for it.
        return service.loadItemById(id)
                .map(i -> new ApplicationListItemListBoxItem(i.getId(), i.getValue(), i.getLabel(), i.getDisplayOrder()))
                .orElse(null);
    }

    @Override
    protected ApplicationListItem toEntity(Long id) {
        return service.loadItemById(id).orElse(null);
    }

    @Override
    public boolean isNew(Long item) {
        return item == null;
    }
}
