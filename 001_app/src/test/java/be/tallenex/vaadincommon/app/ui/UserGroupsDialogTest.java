/*
 * Exercises the user group screens as a signed-in account admin. One test opens the groups tab of
 * UsersAndGroupsView, narrows its grid by search, picks a group and renames it in the editor
 * dialog. The other deletes a plain group after confirmation. For a group tied to a licence, it
 * confirms deletion on both the groups tab and the app's GroupsView, and expects the group to be
 * kept and a message to name its licence. A route made of a group uuid followed by /edit opens the
 * editor directly.
 */
package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.views.groups.GroupsView;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.services.SubscriptionFormulaService;
import be.tallenex.vaadincommon.core.ui.components.MessageDialog;
import be.tallenex.vaadincommon.core.views.usermanagement.usersandgroups.UsersAndGroupsView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The groups tab of users and groups, a master-detail view with its editor in a
 * dialog. The search narrows the grid, a group picked in the grid opens in the dialog and is saved
 * renamed; a group is deleted, and a licence group is refused deletion (its licence named), here
 * and on the app's own groups screen.
 */
class UserGroupsDialogTest extends SignedInBrowserlessTest {

    @Autowired
    LicenseService licenseService;
    @Autowired
    SubscriptionFormulaService subscriptionFormulaService;

    @SuppressWarnings("unchecked")
    private Grid<UserGroup> grid() {
        // The screen is expected to show exactly one grid, and the raw Grid class needs the
        // unchecked cast.
        return $(Grid.class).single();
    }

    private void openGroup(UserGroup group) {
        // The group uuid followed by /edit opens that group's editor dialog without going through
        // the grid.
        navigate("usersandgroups/groups/" + group.getUuid() + "/edit", UsersAndGroupsView.class);
    }

    @Test
    void searchNarrowsTheGridAndAPickedGroupIsEditedInTheDialog() throws Exception {
        AccountUser admin = signInAsAccountAdmin();
        // The tag keeps this test's names apart from others and gives the search a single word to
        // match.
        String tag = unique("Dq").replace(" ", "");
        UserGroup kept = addGroup(admin, tag + "Alpha");
        addGroup(admin, tag + "Beta");
        navigate("usersandgroups/groups", UsersAndGroupsView.class);
        assertThat(test(grid()).size()).isEqualTo(2);

        test($(TextField.class).withPlaceholder(Translations.translate("groups-layout.search.placeholder")).single())
                .setValue(tag + "Alpha");
        assertThat(test(grid()).size()).isEqualTo(1);

        test(grid()).select(0);
        // Takes only the open dialog, and the field and button lookups that follow are confined to
        // it.
        Dialog editor = $(Dialog.class).withCondition(Dialog::isOpened).single();
        test($(TextField.class, editor).withCaption(Translations.translate("groups-layout.field.name")).single())
                .setValue(tag + "Gamma");
        test($(Button.class, editor).withText(Translations.translate("view.save")).single()).click();

        assertThat(userGroupService.getByUuid(kept.getUuid()).orElseThrow().getName()).isEqualTo(tag + "Gamma");
    }

    @Test
    void aGroupIsDeletedAndALicenceGroupIsRefused() throws Exception {
        AccountUser admin = signInAsAccountAdmin();
        UserGroup plain = addGroup(admin, unique("Plain"));
        UserGroup licensed = addGroup(admin, unique("Licensed"));
        SubscriptionFormula formula = subscriptionFormulaService.createSubscriptionFormula(unique("Seats"), null, BigDecimal.ONE, 12);
        subscriptionFormulaService.deactivate(formula);
        License licence = licenseService.createActiveLicense(admin.getAccount(), formula);
        // Linking the licence to the group and saving it is what makes the group a licence group.
        licence.setUserGroup(licensed);
        licenseService.save(licence);

        openGroup(plain);
        test($(Button.class).withText(Translations.translate("view.delete")).single()).click();
        // last() takes the most recent confirm dialog, the one the delete click just opened.
        test($(ConfirmDialog.class).last()).confirm();
        assertThat(userGroupService.getByUuid(plain.getUuid())).isEmpty();

        // refused on the groups tab and on the app's own groups screen alike
        for (String route : List.of("usersandgroups/groups/", GroupsView.GROUPS_ROUTE_TEMPLATE + "/")) {
            // The same uuid/edit path is used on each screen, so the loop checks that both refuse
            // the deletion alike.
            UI.getCurrent().navigate(route + licensed.getUuid() + "/edit");
            test($(Button.class).withText(Translations.translate("view.delete")).single()).click();
            test($(ConfirmDialog.class).last()).confirm();
            assertThat(userGroupService.getByUuid(licensed.getUuid())).isPresent();
            // The message is the translated delete refusal, filled in with the licence name that
            // the service reports for the group.
            assertThat($(MessageDialog.class).last().getElement().getTextRecursively())
                    .contains(Translations.translate("groups-layout.delete.licence-group", userGroupService.licenceNameOf(licensed).orElseThrow()));
            // Closing every dialog keeps this pass's editor and message from being matched by the
            // next pass's single() and last() lookups.
            $(Dialog.class).all().forEach(Dialog::close);
        }
    }
}
