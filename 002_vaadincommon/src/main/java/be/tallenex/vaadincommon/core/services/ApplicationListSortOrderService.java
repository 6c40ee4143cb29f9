package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.ApplicationListItemRepository;
import be.tallenex.vaadincommon.core.data.ApplicationListRepository;
import be.tallenex.vaadincommon.core.data.ApplicationListSortOrder;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sets and reorders the sort order of an account's application lists. The lock rule lives in
 * {@link ApplicationListSortOrderPolicy}.
 *
 * <p>Reordering assigns {@link ApplicationListItem#setDisplayOrder(int) display order} positions
 * {@code 1..n} from the given order and persists them in one batch.
 */
@Service
@Transactional
public class ApplicationListSortOrderService {

    private final ApplicationListRepository repository;
    private final ApplicationListSortOrderPolicy policy;
    private final ApplicationListItemRepository itemRepository;

    public ApplicationListSortOrderService(ApplicationListRepository repository,
                                            ApplicationListSortOrderPolicy policy,
                                            ApplicationListItemRepository itemRepository) {
        this.repository = repository;
        this.policy = policy;
        this.itemRepository = itemRepository;
    }

    /**
     * Whether the sort order of the list is read-only, as decided by the policy.
     */
    @Transactional(readOnly = true)
    public boolean isSortOrderReadOnly(String listUuid) {
        return policy.isSortOrderReadOnly(findList(listUuid));
    }

    /**
     * The translation key for the lock reason, as given by the policy.
     */
    @Transactional(readOnly = true)
    public String readOnlyReasonKey(String listUuid) {
        return policy.readOnlyReasonKey(findList(listUuid));
    }

    /**
     * Changes the sort order of the given list.
     *
     * @param accountId   the account asserting ownership
     * @param listUuid    the UUID of the list
     * @param sortOrder   the new order; must not be null
     * @throws IllegalArgumentException if unknown, not owned by the account, or {@code sortOrder} is null
     * @throws IllegalStateException    when the list's sort order is locked
     */
    public void updateSortOrder(Long accountId, String listUuid, ApplicationListSortOrder sortOrder) {
        // Checked before the lookup, so a null sort order fails without reading the list.
        if (sortOrder == null) {
            throw new IllegalArgumentException("A sort order is required");
        }
        ApplicationList list = findOwnedUnlockedList(accountId, listUuid);
        list.setSortOrder(sortOrder);
        repository.save(list);
    }

    /**
     * The items of a list in the order they appear under the list's current sort order, optionally
     * narrowed by a case-insensitive label filter.
     *
     * <p>Works on a read-only list too — reading the order is allowed, only changing it is locked.
     */
    @Transactional(readOnly = true)
    public List<ApplicationListItem> itemsInListOrder(String listUuid, String filter) {
        ApplicationList list = findList(listUuid);
        // A null or blank filter gives an empty needle, which keeps every item. Locale.ROOT keeps
        // the lowercasing the same whatever the default locale is.
        String needle = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        return list.getItems().stream()
                .filter(item -> needle.isEmpty()
                        || (item.getLabel() != null && item.getLabel().toLowerCase(Locale.ROOT).contains(needle)))
                .sorted(list.createComparator(ApplicationListItem::getLabel, ApplicationListItem::getDisplayOrder))
                .toList();
    }

    /**
     * Reorders <em>all</em> items of the list. Position {@code i} is assigned display order
     * {@code i + 1}.
     *
     * <p>Only allowed under {@link ApplicationListSortOrder#BY_RANK}, the order that sorts by
     * {@code displayOrder}.
     *
     * @throws IllegalStateException    when the list is locked, or it is not sorted by display order
     * @throws IllegalArgumentException when the ids are not exactly the list's current items, or
     *                                  repeat one
     */
    public void reorderItems(Long accountId, String listUuid, List<Long> itemIdsInOrder) {
        ApplicationList list = findOwnedUnlockedList(accountId, listUuid);
        // The written positions only affect the visible order when the comparator sorts by
        // displayOrder, so other sort orders are refused.
        if (list.getSortOrder() != ApplicationListSortOrder.BY_RANK) {
            throw new IllegalStateException("Application list " + listUuid + " is not sorted by display order");
        }
        Map<Long, ApplicationListItem> items = list.getItems().stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        // Both checks are needed to reject repeats: [1, 1, 2] against items {1, 2} has equal sets
        // but a different size, and [1, 1] against {1, 2} has equal sizes but different sets.
        if (itemIdsInOrder.size() != items.size() || !items.keySet().equals(new HashSet<>(itemIdsInOrder))) {
            throw new IllegalArgumentException(
                    "The order must hold exactly the items of application list " + listUuid);
        }
        for (int i = 0; i < itemIdsInOrder.size(); i++) {
            // The check above makes every id a key, so get never returns null here. Positions are
            // 1-based: [7, 3, 9] gives 7 → 1, 3 → 2, 9 → 3.
            items.get(itemIdsInOrder.get(i)).setDisplayOrder(i + 1);
        }
        // Every item is saved, including those whose position did not change.
        itemRepository.saveAll(items.values());
    }

    private ApplicationList findOwnedUnlockedList(Long accountId, String listUuid) {
        ApplicationList list = findList(listUuid);
        // A list without an account belongs to no account and is always rejected.
        if (list.getAccount() == null || !accountId.equals(list.getAccount().getId())) {
            throw new IllegalArgumentException(
                    "Application list " + listUuid + " does not belong to account " + accountId);
        }
        // Ownership is checked before the lock, so a foreign list reports the ownership error even
        // when it is locked.
        if (policy.isSortOrderReadOnly(list)) {
            throw new IllegalStateException("The sort order of application list " + listUuid + " is locked");
        }
        return list;
    }

    private ApplicationList findList(String listUuid) {
        // An unknown UUID raises the same exception type as an ownership failure.
        return repository.findByUuid(listUuid)
                .orElseThrow(() -> new IllegalArgumentException("No application list with UUID " + listUuid));
    }
}
