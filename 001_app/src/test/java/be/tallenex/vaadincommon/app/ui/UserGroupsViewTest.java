package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.views.usermanagement.usersandgroups.UsersAndGroupsView;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;

/** Job 12 (issue 7): an account admin adds a user group on the groups tab of users and groups. */
class UserGroupsViewTest extends SignedInBrowserlessTest {

    @Autowired
    UserGroupService userGroupService;

    @Test
    void accountAdminAddsAGroup() {
        AccountUser admin = signInAsAccountAdmin();
        navigate("usersandgroups/groups", UsersAndGroupsView.class);

        test($(Button.class).withText(Translations.translate("groups-layout.button.new-group")).single()).click();
        String name = unique("Group");
        test($(TextField.class).withCaption(Translations.translate("groups-layout.field.name")).single()).setValue(name);
        test($(Button.class).withText(Translations.translate("view.save")).single()).click();

        assertThat(userGroupService.getGroups(admin.getAccount(), null, Pageable.unpaged()).stream().map(UserGroup::getName))
                .containsExactly(name);
        assertThat(test($(Grid.class).single()).size()).isEqualTo(1);
    }
}
