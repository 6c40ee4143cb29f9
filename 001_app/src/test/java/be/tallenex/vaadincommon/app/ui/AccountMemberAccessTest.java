/*
 * Three browserless UI scenarios on the account users screen share three helpers. addMember stores
 * a plain USER member through userService under the admin's account, openMember routes to that
 * member's editor, and logIn replays a form login through the program's security filter chain with
 * MockMvc. The password test sets a password in the dialog, then tells a right password from a
 * wrong one by whether the login redirect contains "error". The linking test gives an account
 * membership SYSTEM_ADMIN, links an existing user through a dialog and checks the stored link. The
 * last test gives a member one role directly and another through a group, then checks both in the
 * grid cell and in the effective permissions dialog.
 */
package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.dto.AccountUserEditDTO;
import be.tallenex.vaadincommon.core.dto.AccountUserOverviewDTO;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.dialogs.SetPasswordDialog;
import be.tallenex.vaadincommon.core.views.usermanagement.accountusers.AccountUsersView;
import be.tallenex.vaadincommon.core.views.usermanagement.accountusers.EffectivePermissionsDialog;
import be.tallenex.vaadincommon.core.views.usermanagement.accountusers.LinkExistingUserDialog;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import jakarta.servlet.Filter;

import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * On the account users screen an admin sets a member's password and the member
 * logs in with it; a system administrator links an existing user to the account; a permission
 * granted through a group's account role shows for the member, in the effective roles column and
 * in the effective permissions dialog.
 */
class AccountMemberAccessTest extends SignedInBrowserlessTest {

    @Autowired
    AccountRoleService accountRoleService;
    @Autowired
    PasswordEncoder passwordEncoder;
    @Autowired
    WebApplicationContext webApplicationContext;
    @Autowired
    @Qualifier("springSecurityFilterChain")
    Filter springSecurityFilterChain;

    /**
     * Username and email get the same unique value, and the member has only the USER role. It is
     * saved under the admin's account and user ids, and the stored DTO is returned, because later
     * steps use its id and uuid.
     */
    private AccountUserEditDTO addMember(AccountUser admin) throws Exception {
        String email = uniqueEmail("member");
        AccountUserEditDTO dto = new AccountUserEditDTO();
        dto.setUsername(email);
        dto.setEmail(email);
        dto.setFirstName("Member");
        dto.setRoles(Set.of(Role.USER));
        dto.setActive(true);
        return userService.save(dto, admin.getAccount().getId(), admin.getUser().getId());
    }

    private void openMember(AccountUserEditDTO member) {
        // Goes straight to the member's edit URL, built from the route template and the uuid, with
        // AccountUsersView as the expected view.
        navigate(AccountUsersView.USERS_ROUTE_TEMPLATE + "/" + member.getUuid() + "/edit", AccountUsersView.class);
    }

    /** Posts the login form through the program's security filter chain; the redirect it answers. */
    private String logIn(String username, String password) throws Exception {
        // The second filter is an empty lambda that never calls chain.doFilter. A request that
        // gets through the security chain therefore stops there, and only the responses of the
        // security filters count.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(webApplicationContext)
                .addFilters(springSecurityFilterChain, (request, response, chain) -> { }).build();
        // One MockHttpSession is shared by the GET and the POST, so the CSRF token issued on the
        // GET is the one the POST is checked against.
        MockHttpSession session = new MockHttpSession();
        // The GET is made only to read the CsrfToken request attribute. servletPath is set
        // explicitly so path matchers see /login under MockMvc.
        CsrfToken csrf = (CsrfToken) mvc.perform(get("/login").servletPath("/login").session(session))
                .andReturn().getRequest().getAttribute(CsrfToken.class.getName());
        // Returns only the redirect target and asserts nothing itself; callers decide success by
        // whether "error" appears in that URL.
        return mvc.perform(post("/login").servletPath("/login").session(session)
                        .param("username", username).param("password", password)
                        .param(csrf.getParameterName(), csrf.getToken()))
                .andReturn().getResponse().getRedirectedUrl();
    }

    @Test
    void adminSetsAMembersPasswordAndTheMemberLogsInWithIt() throws Exception {
        AccountUser admin = signInAsAccountAdmin();
        AccountUserEditDTO member = addMember(admin);
        openMember(member);

        test($(Button.class).withText(Translations.translate("account_user.change-password")).single()).click();
        SetPasswordDialog dialog = $(SetPasswordDialog.class).single();
        // Every password field in the dialog gets the same value, so any fields the dialog
        // compares with each other agree.
        $(PasswordField.class, dialog).all().forEach(field -> test(field).setValue("Member-pass-456"));
        test($(Button.class, dialog).withText(Translations.translate("view.save")).single()).click();

        // A correct password must redirect without "error" and a wrong one with it. Checking both
        // shows that the stored password really is the new one, and that login does not simply
        // accept any input.
        assertThat(logIn(member.getUsername(), "Member-pass-456")).doesNotContain("error");
        assertThat(logIn(member.getUsername(), "Other-pass-456")).contains("error");
    }

    @Test
    @SuppressWarnings("unchecked")
    void systemAdminLinksAnExistingUserToTheAccount() {
        // The user is created and saved through userService only; no membership in the admin's
        // account is made here, so the user can be offered for linking.
        User existing = userService.saveUser(userService.createUser(uniqueEmail("existing"), passwordEncoder.encode(PASSWORD)));
        // The link button shows to a membership holding SYSTEM_ADMIN; the system account itself has no users screen.
        AccountUser sysAdmin = signInAsAccountAdmin();
        // SYSTEM_ADMIN is added to the admin's own membership and saved. signIn is then repeated
        // with the saved entity so the session carries the new role.
        sysAdmin.getRoles().add(Role.SYSTEM_ADMIN);
        sysAdmin = accountUserRepository.save(sysAdmin);
        signIn(sysAdmin);
        navigate(AccountUsersView.class);

        test($(Button.class).withText(Translations.translate("accountusers.link.existing.user.button")).single()).click();
        LinkExistingUserDialog dialog = $(LinkExistingUserDialog.class).single();
        ComboBox<User> users = $(ComboBox.class, dialog).withCaption(Translations.translate("accountusers.link.existing.user.select")).single();
        // The user is found among the combo's items by id and set as its value, so the choice does
        // not depend on how users are labelled.
        users.setValue(users.getListDataView().getItems().filter(u -> u.getId().equals(existing.getId())).findFirst().orElseThrow());
        test($(Button.class, dialog).withText(Translations.translate("accountusers.link.existing.user.button")).single()).click();

        // The link is looked up by account id and user id; containsExactly(Role.USER) requires the
        // new membership to hold USER and no other role.
        assertThat(accountUserRepository.findByAccountIdAndUser_Id(sysAdmin.getAccount().getId(), existing.getId()))
                .hasValueSatisfying(link -> assertThat(link.getRoles()).containsExactly(Role.USER));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPermissionOfAGroupsAccountRoleShowsForTheMember() throws Exception {
        AccountUser admin = signInAsAccountAdmin();
        // Two roles are built. direct has no permissions and is given in the editor; viaGroup
        // carries PLANNING_EDIT and reaches the member only through the group.
        AccountRole direct = accountRoleService.buildAccountRole(admin.getAccount());
        direct.setName(unique("Direct"));
        direct = accountRoleService.save(direct);
        AccountRole viaGroup = accountRoleService.buildAccountRole(admin.getAccount());
        viaGroup.setName(unique("Planner"));
        viaGroup.getPermissions().add("PLANNING_EDIT");
        viaGroup = accountRoleService.save(viaGroup);
        AccountUserEditDTO member = addMember(admin);
        UserGroup group = userGroupService.buildUserGroup();
        group.setAccount(admin.getAccount());
        group.setName(unique("Planners"));
        group.getAccountRoles().add(viaGroup);
        // The group holding viaGroup is saved with this member as its only listed member, recorded
        // under the admin's user.
        userGroupService.saveWithMembers(group, Set.of(member.getId()), admin.getUser());

        // the admin gives the member the direct role in the editor; the saved row shows both roles
        openMember(member);
        // Only direct is ticked in the editor. viaGroup must still show in the saved row, because
        // it comes through the group and not from this checkbox group.
        test($(CheckboxGroup.class).withCaption(Translations.translate("account_user.account-roles")).single()).selectItem(direct.getName());
        test($(Button.class).withText(Translations.translate("view.save")).single()).click();
        ResponsiveGrid<AccountUserOverviewDTO> grid = $(ResponsiveGrid.class).single();
        // The effective roles column is found by its translated header text; orElseThrow fails if
        // no column has that header.
        Grid.Column<AccountUserOverviewDTO> effectiveRoles = grid.getColumns().stream()
                .filter(c -> Translations.translate("account_user.effective-roles").equals(c.getHeaderText())).findFirst().orElseThrow();
        // The member's row is found by reading each grid row by index and comparing ids, so the
        // test does not depend on the grid's sort order.
        AccountUserOverviewDTO row = IntStream.range(0, test(grid).size()).mapToObj(i -> test(grid).getRow(i))
                .filter(r -> r.getId().equals(member.getId())).findFirst().orElseThrow();
        // The column's ComponentRenderer is called directly to build the cell for this row, so the
        // text checked next is exactly what that column renders.
        Component cell = ((ComponentRenderer<Component, AccountUserOverviewDTO>) effectiveRoles.getRenderer()).createComponent(row);
        assertThat(cell).isNotNull();
        assertThat(cell.getElement().getTextRecursively()).contains(direct.getName()).contains(viaGroup.getName());

        openMember(member);
        test($(Button.class).withText(Translations.translate("account_user.effective-permissions")).single()).click();
        // The dialog's whole text is read once. It is checked for the translated permission name
        // and for the source line that names the group and the role the permission came through.
        String shown = $(EffectivePermissionsDialog.class).single().getElement().getTextRecursively();
        assertThat(shown).contains(Translations.translatePermission("PLANNING_EDIT"))
                .contains(Translations.translate("account_user.effective-permissions.source.group", group.getName(), viaGroup.getName()));
    }
}
