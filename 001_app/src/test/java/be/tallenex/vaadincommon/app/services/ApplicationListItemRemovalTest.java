/*
 * Creates one list on account -1 with four items whose codes steer TestListItemPolicies, then
 * removes each item and checks both the returned Removal and what is stored afterwards. A random
 * run suffix keeps the list name and the item codes unique when tests share one database. The
 * unused item ends up gone, the used one ends up inactive, and both locked ones are refused and
 * stay active.
 */
package be.tallenex.vaadincommon.app.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import be.tallenex.vaadincommon.app.AppTestBase;
import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.services.ApplicationListItemRemovalService;
import be.tallenex.vaadincommon.core.services.ApplicationListItemRemovalService.Removal;
import be.tallenex.vaadincommon.core.services.ApplicationListService;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Removing an application list item deletes it when unused, deactivates it when in
 * use and is refused when it is locked (policies of {@link TestListItemPolicies}).
 */
class ApplicationListItemRemovalTest extends AppTestBase {

    @Autowired
    ApplicationListService listService;
    @Autowired
    ApplicationListItemRemovalService removalService;

    @Test
    void unusedItemIsDeletedUsedItemDeactivatedLockedItemRefused() {
        // Eight characters of a random UUID, for example "3f2a9c1e", are appended to every name
        // and code in this test.
        String run = UUID.randomUUID().toString().substring(0, 8);
        ApplicationList list = listService.createList(-1L, "removal-" + run, "Removal " + run, null);
        Long unused = listService.createApplicationListItem(list.getId(), "plain-" + run, "Plain", 1, true).getId();
        // The code contains IN_USE but does not start with LOCKED, so only the usage policy
        // matches this item.
        Long inUse = listService.createApplicationListItem(list.getId(), TestListItemPolicies.IN_USE + run, "Used", 2, true).getId();
        Long locked = listService.createApplicationListItem(list.getId(), TestListItemPolicies.LOCKED + run, "Locked", 3, true).getId();
        // The code starts with LOCKED and also contains IN_USE, so both policies match. The
        // refusal checked below shows that the lock wins over deactivation.
        Long lockedInUse = listService.createApplicationListItem(list.getId(),
                TestListItemPolicies.LOCKED + TestListItemPolicies.IN_USE + run, "Locked and used", 4, true).getId();

        assertThat(removalService.remove(unused)).isEqualTo(Removal.DELETED);
        // A deleted item can no longer be found at all, unlike a deactivated one.
        assertThat(listService.getItemById(unused)).isEmpty();

        assertThat(removalService.remove(inUse)).isEqualTo(Removal.DEACTIVATED);
        assertThat(listService.getItemById(inUse)).hasValueSatisfying(item -> assertThat(item.isActive()).isFalse());

        // A refused removal throws, and the next two assertions show it changed nothing, because
        // both items are still active.
        assertThatThrownBy(() -> removalService.remove(locked)).isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> removalService.remove(lockedInUse)).isInstanceOf(IllegalStateException.class);
        assertThat(listService.getItemById(locked)).hasValueSatisfying(item -> assertThat(item.isActive()).isTrue());
        assertThat(listService.getItemById(lockedInUse)).hasValueSatisfying(item -> assertThat(item.isActive()).isTrue());
    }
}
