package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.ApplicationListItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes application list items: an item that is still in use (as decided by the
 * {@link ApplicationListItemUsagePolicy}) is de-activated instead of deleted. Locked items are
 * refused by {@link ApplicationListService}.
 */
@Service
public class ApplicationListItemRemovalService {

    /** The outcome of a removal. */
    public enum Removal {
        DELETED,
        DEACTIVATED
    }

    private final ApplicationListService applicationListService;
    private final ApplicationListItemUsagePolicy usagePolicy;

    public ApplicationListItemRemovalService(ApplicationListService applicationListService,
                                             ApplicationListItemUsagePolicy usagePolicy) {
        this.applicationListService = applicationListService;
        this.usagePolicy = usagePolicy;
    }

    /**
     * Deletes the item, or de-activates it when it is in use.
     *
     * @param itemId the id of the item to remove
     * @return whether the item was deleted or de-activated
     * @throws IllegalStateException when the item is locked
     */
    @Transactional
    public Removal remove(Long itemId) {
        ApplicationListItem item = applicationListService.getItemById(itemId).orElse(null);
        if (item != null && usagePolicy.isInUse(item)) {
            applicationListService.deactivateItemById(itemId);
            return Removal.DEACTIVATED;
        }
        applicationListService.deleteItemById(itemId);
        return Removal.DELETED;
    }
}
