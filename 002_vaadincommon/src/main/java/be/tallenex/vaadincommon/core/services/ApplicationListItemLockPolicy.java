package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.ApplicationListItem;

/**
 * Policy deciding whether an application list item is locked: a locked item may not be deleted or
 * de-activated and its code may not change (see {@link ApplicationListService#isLocked}).
 */
public interface ApplicationListItemLockPolicy {

    /** i18n key of the default lock reason. */
    String LOCKED_REASON_KEY = "application.list.item.locked";

    /**
     * Whether the item is locked.
     *
     * @param item a saved list item
     * @return true when the item may not be deleted, de-activated or recoded
     */
    boolean isLocked(ApplicationListItem item);

    /**
     * Why the item is locked, as an i18n message key.
     *
     * @param item a locked item
     * @return the message key of the reason
     */
    default String lockedReasonKey(ApplicationListItem item) {
        // The same key is returned for every item. Implementations override this to give a reason
        // that depends on the item.
        return LOCKED_REASON_KEY;
    }
}
