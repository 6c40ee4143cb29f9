/*
 * Drives the account users master-detail screen through the browserless tester as a signed-in
 * account admin. addMember creates members straight through userService, and grid() and headers()
 * query the single ResponsiveGrid afresh on each call, so they read the current view after
 * navigation. The tests cover the active filter and search, the return of search text and column
 * order after leaving the screen, the seat limit under licenseRequired, role assignment and
 * deletion, and the save ignoring roles and groups of another account. Results are checked partly
 * in the UI and partly through accountUserRepository.
 */
package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.dto.AccountRoleOverviewDTO;
import be.tallenex.vaadincommon.core.dto.AccountUserEditDTO;
import be.tallenex.vaadincommon.core.dto.UserGroupOverviewDTO;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.services.SubscriptionFormulaService;
import be.tallenex.vaadincommon.core.services.UserSeatService;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.views.usermanagement.accountusers.AccountUsersView;
import be.tallenex.vaadincommon.core.views.usermanagement.usersandgroups.UsersAndGroupsView;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.ColumnReorderEvent;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The account users screen, a master-detail view in split form. Its "active" filter
 * and search narrow the grid, and the search and the column order come back when the screen is opened
 * again; a new member is refused while the licence's seats are taken and saved otherwise; a member's
 * account roles are edited, and takes none of another account's roles or groups; a member is removed.
 */
class AccountUsersViewTest extends SignedInBrowserlessTest {

    @Autowired
    AccountRoleService accountRoleService;
    @Autowired
    LicenseService licenseService;
    @Autowired
    SubscriptionFormulaService subscriptionFormulaService;
    @Autowired
    CommonApplicationProperties applicationProperties;

    /**
     * Every member is first saved active. An inactive one is then saved a second time with active
     * false, and the returned DTO is the last saved state, so callers hold current ids either way.
     */
    private AccountUserEditDTO addMember(AccountUser admin, String firstName, boolean active) throws Exception {
        String email = uniqueEmail("member");
        AccountUserEditDTO dto = new AccountUserEditDTO();
        dto.setUsername(email);
        dto.setEmail(email);
        dto.setFirstName(firstName);
        dto.setLastName("Member");
        dto.setRoles(Set.of(Role.USER));
        dto.setActive(true);
        AccountUserEditDTO saved = userService.save(dto, admin.getAccount().getId(), admin.getUser().getId());
        if (!active) {
            saved.setActive(false);
            saved = userService.save(saved, admin.getAccount().getId(), admin.getUser().getId());
        }
        return saved;
    }

    @SuppressWarnings("unchecked")
    private ResponsiveGrid<Object> grid() {
        return $(ResponsiveGrid.class).single();
    }

    private List<String> headers() {
        return grid().getColumns().stream().map(Grid.Column::getHeaderText).toList();
    }

    @Test
    void filterAndSearchNarrowTheGridAndTheSearchAndColumnOrderComeBack() throws Exception {
        AccountUser admin = signInAsAccountAdmin();
        // The spaceless tag starts both first names, so searching for tag plus a name matches only
        // this test's member.
        String tag = unique("Zq").replace(" ", "");
        addMember(admin, tag + "Anna", true);
        addMember(admin, tag + "Bert", false);
        navigate(AccountUsersView.class);

        // the default "active" filter leaves the inactive member out
        assertThat(test(grid()).size()).isEqualTo(2);
        // Opening the filter, unticking active and applying lifts the active-only restriction, so
        // the inactive member joins and the count rises from 2 to 3.
        test($(Button.class).withText(Translations.translate("button.filter")).single()).click();
        test($(Checkbox.class).withCaption(Translations.translate("field.active")).single()).click();
        test($(Button.class).withText(Translations.translate("button.apply")).single()).click();
        assertThat(test(grid()).size()).isEqualTo(3);

        // Searching the full tagged name of Bert leaves one row, which also shows the search
        // reaches the inactive member once the filter is off.
        test($(TextField.class).withPlaceholder(Translations.translate("users.search.placeholder")).single())
                .setValue(tag + "Bert");
        assertThat(test(grid()).size()).isEqualTo(1);

        // the user drags the data columns into reverse order
        List<Grid.Column<Object>> data = new ArrayList<>(grid().getDataColumns());
        // The reversed data columns are placed back only into the data-column slots of the full
        // list, so any other columns stay where they are; for example [x, A, B, C] becomes [x, C,
        // B, A].
        Collections.reverse(data);
        var reversedData = data.iterator();
        List<Grid.Column<Object>> reordered = grid().getColumns().stream()
                .map(column -> grid().getDataColumns().contains(column) ? reversedData.next() : column).toList();
        List<String> reorderedHeaders = reordered.stream().map(Grid.Column::getHeaderText).toList();
        // The ColumnReorderEvent is fired with fromClient true, as a drag in the browser would
        // report it, and it carries the whole new column list.
        ComponentUtil.fireEvent(grid(), new ColumnReorderEvent<>(grid(), true, reordered));

        // The round trip through the users-and-groups view reopens the screen, so the headers, row
        // count and search text checked next have to be restored when it opens again.
        navigate("usersandgroups", UsersAndGroupsView.class);
        navigate(AccountUsersView.class);
        assertThat(headers()).isEqualTo(reorderedHeaders);
        assertThat(test(grid()).size()).isEqualTo(1);
        assertThat($(TextField.class).withPlaceholder(Translations.translate("users.search.placeholder")).single().getValue())
                .isEqualTo(tag + "Bert");
    }

    @Test
    void newMemberIsRefusedWhileTheSeatsAreTakenAndSavedOtherwise() throws Exception {
        AccountUser admin = signInAsAccountAdmin();
        navigate(AccountUsersView.class);

        // a licence of one seat, taken by the admin, under license.required
        SubscriptionFormula formula = subscriptionFormulaService.createSubscriptionFormula(unique("Seats"), null, BigDecimal.ONE, 12);
        subscriptionFormulaService.deactivate(formula);
        // The licence on the admin's account gets one seat in the USERS dimension, which the admin
        // already takes, leaving no seat for a new member.
        License licence = licenseService.createActiveLicense(admin.getAccount(), formula);
        licence.setDimensionCount(UserSeatService.USERS_DIMENSION, 1);
        licenseService.save(licence);
        // licenseRequired is set by reflection on the shared properties bean and reset in finally,
        // so later tests using the same bean see it false even if an assertion here fails.
        ReflectionTestUtils.setField(applicationProperties, "licenseRequired", true);
        try {
            test($(Button.class).withText(Translations.translate("users.button.new")).single()).click();
            // The refusal notification carries the limit of 1 as its argument, and the editor bean
            // stays null, showing that no new-member form was opened.
            assertThat(test($(Notification.class).last()).getText())
                    .isEqualTo(Translations.translate("license.users-limit-reached", 1));
            assertThat(((AccountUsersView) getCurrentView()).getLayout().getEditorView().getBean()).isNull();
        } finally {
            ReflectionTestUtils.setField(applicationProperties, "licenseRequired", false);
        }

        // With licenseRequired false again, the same button opens the editor, and username, email
        // and first name are enough for the save to store the member.
        test($(Button.class).withText(Translations.translate("users.button.new")).single()).click();
        String email = uniqueEmail("new");
        test($(TextField.class).withCaption(Translations.translate("user.field.username")).single()).setValue(email);
        test($(EmailField.class).withCaption(Translations.translate("user.field.email")).single()).setValue(email);
        test($(TextField.class).withCaption(Translations.translate("user.field.first-name")).single()).setValue("New");
        test($(Button.class).withText(Translations.translate("view.save")).single()).click();

        // anySatisfy is used because the account also holds the admin and possibly other members.
        assertThat(accountUserRepository.findByAccountId(admin.getAccount().getId()))
                .anySatisfy(member -> assertThat(member.getUser().getUsername()).isEqualTo(email));
    }

    @Test
    void accountAdminGivesAMemberAnAccountRoleAndRemovesAnother() throws Exception {
        AccountUser admin = signInAsAccountAdmin();
        AccountRole role = accountRoleService.buildAccountRole(admin.getAccount());
        role.setName(unique("Planner"));
        accountRoleService.save(role);
        AccountUserEditDTO kept = addMember(admin, "Kept", true);
        AccountUserEditDTO removed = addMember(admin, "Removed", true);

        navigate(AccountUsersView.USERS_ROUTE_TEMPLATE + "/" + kept.getUuid() + "/edit", AccountUsersView.class);
        // The role is ticked by its name; containsExactly then shows that the member holds that
        // role and no other.
        test($(CheckboxGroup.class).withCaption(Translations.translate("account_user.account-roles")).single()).selectItem(role.getName());
        test($(Button.class).withText(Translations.translate("view.save")).single()).click();
        assertThat(accountUserRepository.findById(kept.getId()).orElseThrow().getAccountRoles())
                .extracting(AccountRole::getName).containsExactly(role.getName());

        navigate(AccountUsersView.USERS_ROUTE_TEMPLATE + "/" + removed.getUuid() + "/edit", AccountUsersView.class);
        // Delete asks for confirmation first. Only after confirm is the membership gone, and the
        // check on kept shows that only the opened member was removed.
        test($(Button.class).withText(Translations.translate("view.delete")).single()).click();
        test($(ConfirmDialog.class).single()).confirm();
        assertThat(accountUserRepository.findById(removed.getId())).isEmpty();
        assertThat(accountUserRepository.findById(kept.getId())).isPresent();
    }

    @Test
    void aMemberTakesNoAccountRoleOrGroupOfAnotherAccount() throws Exception {
        // The role and the group are built on the first admin's account. The second
        // signInAsAccountAdmin supplies the admin under whose account the member is saved.
        AccountUser other = signInAsAccountAdmin();
        AccountRole foreignRole = accountRoleService.buildAccountRole(other.getAccount());
        foreignRole.setName(unique("Foreign"));
        foreignRole = accountRoleService.save(foreignRole);
        UserGroup foreignGroup = addGroup(other, unique("Foreign"));
        AccountUser admin = signInAsAccountAdmin();
        AccountUserEditDTO member = addMember(admin, "Member", true);

        // Only ids are set on the overview DTOs, which is all the save gets to identify the
        // foreign role and group.
        AccountRoleOverviewDTO role = new AccountRoleOverviewDTO();
        role.setId(foreignRole.getId());
        UserGroupOverviewDTO group = new UserGroupOverviewDTO();
        group.setId(foreignGroup.getId());
        member.setAccountRoles(Set.of(role));
        member.setGroups(Set.of(group));
        // The save is given the foreign ids under the second admin's account; the reloaded member
        // must come out with no account roles and no group memberships.
        userService.save(member, admin.getAccount().getId(), admin.getUser().getId());

        AccountUser saved = accountUserRepository.findById(member.getId()).orElseThrow();
        assertThat(saved.getAccountRoles()).isEmpty();
        assertThat(userGroupService.getMembershipOverviewDTOs(saved)).isEmpty();
    }
}
