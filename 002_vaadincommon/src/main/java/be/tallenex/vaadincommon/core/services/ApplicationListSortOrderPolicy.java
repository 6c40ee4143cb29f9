package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.ApplicationList;

/**
 * Policy deciding whether an application list's sort order is editable.
 */
public interface ApplicationListSortOrderPolicy {

    /** i18n key of the default read-only reason. */
    String READ_ONLY_REASON_KEY = "application.list.sortOrder.readOnly";

    /**
     * Whether the list's sort order is read-only.
     *
     * @param list the list
     * @return true when its sort order may not be changed
     */
    boolean isSortOrderReadOnly(ApplicationList list);

    /**
     * Why the sort order is read-only, as an i18n message key.
     *
     * @param list a list whose sort order is read-only
     * @return the message key of the reason
     */
    default String readOnlyReasonKey(ApplicationList list) {
        // The same key is returned for every list. Implementations override this to give a reason
        // that depends on the list.
        return READ_ONLY_REASON_KEY;
    }
}
