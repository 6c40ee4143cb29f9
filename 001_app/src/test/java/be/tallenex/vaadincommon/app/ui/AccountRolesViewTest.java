/*
 * Tests account role editing in two places: the roles tab of the users-and-groups view, with its
 * new-role form and its guard against leaving unsaved changes, and the role permission matrix.
 * Each test signs in as an account admin and works through the UI. Results are read back with
 * roleNamed, which looks a role up by name among the admin account's roles. Names come from
 * unique, so a lookup by name finds the role made in that test.
 */
package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.CommonPermissions;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.views.usermanagement.accountroles.AccountRoleMatrixView;
import be.tallenex.vaadincommon.core.views.usermanagement.usersandgroups.UsersAndGroupsView;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An account admin adds an account role with a permission on the roles tab, and
 * adds a role and grants it a permission in the permission matrix.
 */
class AccountRolesViewTest extends SignedInBrowserlessTest {

    @Autowired
    AccountRoleService accountRoleService;

    /**
     * orElseThrow raises NoSuchElementException when the account has no role of that name, which
     * is how a save that never happened shows up.
     */
    private AccountRole roleNamed(AccountUser admin, String name) {
        return accountRoleService.getAllAccountRoles(admin.getAccount()).stream()
                .filter(role -> role.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void accountAdminAddsARoleWithAPermissionOnTheRolesTab() {
        AccountUser admin = signInAsAccountAdmin();
        navigate("usersandgroups/roles", UsersAndGroupsView.class);

        test($(Button.class).withText(Translations.translate("account_role.button.new")).single()).click();
        String name = unique("Role");
        test($(TextField.class).withCaption(Translations.translate("account_role.field.name")).single()).setValue(name);
        // The checkbox is picked by its translated label, while the stored value checked below is
        // the raw permission constant.
        test($(CheckboxGroup.class).withCaption(Translations.translate("account_role.permissions")).single())
                .selectItem(Translations.translatePermission(CommonPermissions.LOGIN_AS_USER));
        test($(Button.class).withText(Translations.translate("view.save")).single()).click();

        // containsExactly means the role got exactly that one permission and nothing else.
        assertThat(roleNamed(admin, name).getPermissions()).containsExactly(CommonPermissions.LOGIN_AS_USER);
    }

    @Test
    void leavingTheRolesTabWithAnUnsavedRoleAsksFirst() {
        signInAsAccountAdmin();
        navigate("usersandgroups/roles", UsersAndGroupsView.class);
        test($(Button.class).withText(Translations.translate("account_role.button.new")).single()).click();
        TextField name = $(TextField.class).withCaption(Translations.translate("account_role.field.name")).single();
        test(name).setValue(unique("Role"));
        // The browser's change event, which marks the editor as changed.
        name.getElement().getNode().getFeature(ElementListenerMap.class)
                .fireEvent(new DomEvent(name.getElement(), "change", JacksonUtils.createObjectNode()));

        Tabs tabs = $(Tabs.class).single();
        // Selecting the first tab while the editor holds an unsaved change is the move the guard
        // must catch.
        tabs.setSelectedIndex(0);

        // The guard opens a confirm dialog, leaves the form attached and leaves the selected tab
        // at index 2 instead of moving to 0, so nothing is lost before the user answers.
        assertThat($(ConfirmDialog.class).single().isOpened()).isTrue();
        assertThat(name.isAttached()).isTrue();
        assertThat(tabs.getSelectedIndex()).isEqualTo(2);
    }

    @Test
    void accountAdminAddsARoleAndGrantsAPermissionInTheMatrix() {
        AccountUser admin = signInAsAccountAdmin();
        navigate(AccountRoleMatrixView.class);

        String name = unique("Role");
        // The matrix view has a single text field, and it holds the new role's name.
        test($(TextField.class).single()).setValue(name);
        test($(Button.class).withText(Translations.translate("account_role_matrix.new_role.button")).single()).click();
        // A role created from the matrix is stored at once, with no permissions.
        assertThat(roleNamed(admin, name).getPermissions()).isEmpty();

        @SuppressWarnings("unchecked")
        Grid<String> matrix = $(Grid.class).single();
        // The row index is the permission's position in the grid's items, and the column index
        // comes from the column whose header is the new role's name. The cell at those two indexes
        // is that role's checkbox for LOGIN_AS_USER.
        int row = matrix.getGenericDataView().getItems().toList().indexOf(CommonPermissions.LOGIN_AS_USER);
        int column = matrix.getColumns().indexOf(matrix.getColumns().stream()
                .filter(c -> name.equals(c.getHeaderText())).findFirst().orElseThrow());
        // No save button is pressed after the click, so the permission must be stored by the click
        // itself for the read-back below to pass.
        test((Checkbox) test(matrix).getCellComponent(row, column)).click();

        assertThat(roleNamed(admin, name).getPermissions()).containsExactly(CommonPermissions.LOGIN_AS_USER);
    }
}
