/*
 * Drives the group screens as a signed-in account admin through browserless component queries and
 * checks the outcome both in storage and on screen. Each test clicks the new-group button, types a
 * generated name, saves, and then reads the account's groups back through groupsOf. The
 * singleElement and containsExactly checks only pass when the admin's account holds no groups
 * before the test starts.
 */
package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.views.groups.GroupsView;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.views.usermanagement.usersandgroups.UsersAndGroupsView;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;

/**
 * An account admin adds a user group, with a member, on the groups tab of users
 * and groups, and one on the app's own groups screen.
 */
class UserGroupsViewTest extends SignedInBrowserlessTest {


    /**
     * Reads the account's groups in one unpaged page, with null as the middle argument, so
     * getContent holds every group returned rather than just a first page.
     */
    private List<UserGroup> groupsOf(AccountUser admin) {
        return userGroupService.getGroups(admin.getAccount(), null, Pageable.unpaged()).getContent();
    }

    @Test
    void accountAdminAddsAGroupWithAMemberOnTheGroupsTab() {
        AccountUser admin = signInAsAccountAdmin();
        navigate("usersandgroups/groups", UsersAndGroupsView.class);

        test($(Button.class).withText(Translations.translate("groups-layout.button.new-group")).single()).click();
        // The generated name is kept so the stored group can be matched to what was typed.
        String name = unique("Group");
        test($(TextField.class).withCaption(Translations.translate("groups-layout.field.name")).single()).setValue(name);
        var members = test($(MultiSelectComboBox.class).withCaption(Translations.translate("groups-layout.field.members")).single());
        // Picks the first suggestion the combo box offers, cast to String. The group therefore
        // gets exactly one member, which the hasSize(1) check below relies on.
        members.selectItem((String) members.getSuggestions().getFirst());
        test($(Button.class).withText(Translations.translate("view.save")).single()).click();

        // The new group must be the account's only one and must carry both the typed name and the
        // single member chosen above.
        assertThat(groupsOf(admin)).singleElement().satisfies(group -> {
            assertThat(group.getName()).isEqualTo(name);
            assertThat(userGroupService.getMemberNames(group)).hasSize(1);
        });
        // The tab's grid must also list the saved group, as its one row.
        assertThat(test($(Grid.class).single()).size()).isEqualTo(1);
    }

    @Test
    void accountAdminAddsAGroupOnTheAppGroupsScreen() {
        AccountUser admin = signInAsAccountAdmin();
        // Reached by view class here, where the first test uses the route string.
        navigate(GroupsView.class);

        test($(Button.class).withText(Translations.translate("groups-layout.button.new-group")).single()).click();
        String name = unique("Team");
        // This name field is found by the literal caption "Name", not by the translation key the
        // first test uses, so renaming that caption breaks this lookup.
        test($(TextField.class).withCaption("Name").single()).setValue(name);
        test($(Button.class).withText(Translations.translate("view.save")).single()).click();

        // No member is chosen on this screen. The check covers only the name and that the group is
        // the account's only one.
        assertThat(groupsOf(admin)).extracting(UserGroup::getName).containsExactly(name);
    }
}
