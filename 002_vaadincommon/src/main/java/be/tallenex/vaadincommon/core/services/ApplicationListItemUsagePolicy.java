/*
 * Lets callers ask whether a list item is currently in use.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.ApplicationListItem;

public interface ApplicationListItemUsagePolicy {
    boolean isInUse(ApplicationListItem item);
}
