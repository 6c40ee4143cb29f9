/*
 * Multi-select combo box whose model value is a set of list item ids. Selected wrappers are
 * reduced to their ids. In the other direction each id is loaded through the service into a
 * wrapper, and the wrappers are sorted with the list's comparator for display.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.data.ApplicationListItem;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ApplicationListIdMultiSelectComboBox extends AbstractApplicationListMultiSelectComboBox<Long> {
    public ApplicationListIdMultiSelectComboBox(Long accountId, String label, String listCode) {
        super(accountId, label, listCode);
    }

    @Override
    protected Long toModelValue(ApplicationListItem saved) {
        return saved.getId();
    }

    @Override
    protected Set<Long> generateModelValue() {
        Set<ApplicationListItemListBoxItem> values = getMultiSelectCombobox().getValue();
        // A null selection yields null rather than an empty set, and Collectors.toSet gives no
        // ordering guarantee for the ids.
        return values != null
                ? values.stream().map(ApplicationListItemListBoxItem::getId).collect(Collectors.toSet())
                : null;
    }

    @Override
    protected Long loadEntity(Long id) {
        return id;
    }

    @Override
    protected Set<ApplicationListItemListBoxItem> entityToListItem(Set<Long> ids) {
        Set<ApplicationListItemListBoxItem> items = new LinkedHashSet<>();
        // Ids that have no stored item are skipped silently, so three ids with one unknown give
        // two wrappers.
        ids.forEach(id -> service.loadItemById(id)
                .map(i -> new ApplicationListItemListBoxItem(i.getId(), i.getValue(), i.getLabel(), i.getDisplayOrder()))
                .ifPresent(items::add));
        // Collecting into a LinkedHashSet keeps the comparator's order; a plain set could lose it.
        return items.stream()
                .sorted(applicationList.createComparator())
                .collect(Collectors.toCollection(LinkedHashSet::new));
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
