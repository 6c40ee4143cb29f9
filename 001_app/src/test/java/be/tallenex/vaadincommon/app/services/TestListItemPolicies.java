package be.tallenex.vaadincommon.app.services;

import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.services.ApplicationListItemLockPolicy;
import be.tallenex.vaadincommon.core.services.ApplicationListItemUsagePolicy;

import org.springframework.stereotype.Component;

/**
 * The lock and usage policies a program plugs in, for the tests of the shared context: an item whose
 * code starts with {@link #LOCKED} is locked and one whose code contains {@link #IN_USE} is in use;
 * every other item behaves as with the library's defaults (neither).
 */
@Component
public class TestListItemPolicies implements ApplicationListItemLockPolicy, ApplicationListItemUsagePolicy {

    public static final String LOCKED = "test-locked-";
    public static final String IN_USE = "test-in-use-";

    @Override
    public boolean isLocked(ApplicationListItem item) {
        return item.getValue() != null && item.getValue().startsWith(LOCKED);
    }

    @Override
    public boolean isInUse(ApplicationListItem item) {
        return item.getValue() != null && item.getValue().contains(IN_USE);
    }
}
