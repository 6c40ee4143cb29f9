package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.views.helloworld.HelloWorldView;
import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.data.AccountRoleRepository;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.CommonPermissions;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.ui.dialogs.LoginAsUserDialog;
import be.tallenex.vaadincommon.core.ui.dialogs.MyAccountDialog;
import be.tallenex.vaadincommon.core.ui.dialogs.MyProfileDialog;

import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarTester;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 3 and 9: after signing in, the main layout's side navigation holds the entries the role
 * allows (an account ADMIN: the app's and user-management views, none of the system account's),
 * and the user menu opens my profile, my account and log in as.
 */
class MainLayoutTest extends SignInTestBase {

    @Autowired
    UserManagementService userManagementService;
    @Autowired
    AccountRoleService accountRoleService;
    @Autowired
    AccountRoleRepository accountRoleRepository;
    @Autowired
    AccountUserRepository accountUserRepository;

    @Test
    void sideNavShowsWhatTheRoleAllowsAndTheUserMenuOpensItsDialogs() throws Throwable {
        String email = uniqueEmail("layout");
        AccountUser registered = userManagementService.registerUser(email, "layout-password-1");
        AccountUser admin = accountUserRepository.findByAccountIdAndUser_Id(
                registered.getAccount().getId(), registered.getUser().getId()).orElseThrow();
        AccountRole support = accountRoleService.buildAccountRole(admin.getAccount());
        support.setName("Support");
        support.getPermissions().add(CommonPermissions.LOGIN_AS_USER);
        admin.getAccountRoles().add(accountRoleRepository.save(support));
        accountUserRepository.save(admin);

        signIn(email);
        navigate(HelloWorldView.class);

        List<String> paths = $(SideNav.class).single().getItems().stream()
                .flatMap(item -> Stream.concat(Stream.of(item), item.getItems().stream()))
                .map(SideNavItem::getPath).toList();
        assertThat(paths).contains("hello-world", "dashboard", "usersandgroups")
                .doesNotContain("upcoming", "accounts", "sysadmin/users", "subscription-configurations");

        MenuBar userMenu = $(MenuBar.class).id("user-menu");
        List<String> entries = userMenu.getItems().getFirst().getSubMenu().getItems().stream().map(MenuItem::getText).toList();
        List<Class<?>> dialogs = List.of(MyProfileDialog.class, MyAccountDialog.class, LoginAsUserDialog.class);
        List<String> titles = List.of("myprofile.title", "myaccount.title", "login-as-user.title");
        for (int i = 0; i < dialogs.size(); i++) {
            new MenuBarTester<>(userMenu).clickItem(0, entries.indexOf(Translations.translate(titles.get(i))));
            assertThat($((Class) dialogs.get(i)).exists()).as(titles.get(i)).isTrue();
        }
    }
}
