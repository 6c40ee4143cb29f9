/*
 * Checks the main layout after sign-in. adminWithLoginAs registers a user, reloads the admin
 * membership and adds a Support account role that carries the login-as permission. One test
 * collects side-nav paths, including nested items, and opens each user-menu dialog by its
 * translated title. Another switches MfaSettings.enabled by reflection and restores it afterwards.
 * The third runs two windows of one secured browserless session to log in as another member and
 * back. clickUserMenuItem finds entries by their translated text, so menu order does not matter.
 */
package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.views.helloworld.HelloWorldView;
import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.data.AccountRoleRepository;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.CommonPermissions;
import be.tallenex.vaadincommon.core.security.mfa.MfaSettings;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.services.AuthenticationService;
import be.tallenex.vaadincommon.core.ui.dialogs.LoginAsUserDialog;
import be.tallenex.vaadincommon.core.ui.dialogs.MyAccountDialog;
import be.tallenex.vaadincommon.core.ui.dialogs.MyProfileDialog;
import be.tallenex.vaadincommon.core.views.security.MfaProfileSection;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.browserless.BrowserlessUserContext;
import com.vaadin.browserless.SecuredBrowserlessApplicationContext;
import com.vaadin.browserless.SpringBrowserlessApplicationContext;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarTester;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * After signing in, the main layout's side navigation holds the entries the role
 * allows (an account ADMIN: the app's and user-management views, none of the system account's),
 * and the user menu opens my profile (its MFA section only while MFA is on), my account and log in
 * as, and leads back from a login as another member.
 */
class MainLayoutTest extends SignInTestBase {

    @Autowired
    AccountRoleService accountRoleService;
    @Autowired
    AccountRoleRepository accountRoleRepository;
    @Autowired
    AccountUserRepository accountUserRepository;
    @Autowired
    AuthenticationService authenticationService;
    @Autowired
    MfaSettings mfaSettings;
    @Autowired
    ApplicationContext spring;

    /** Registers an account ADMIN who also holds the login-as permission through an account role. */
    private AccountUser adminWithLoginAs(String email) throws Throwable {
        AccountUser registered = userManagementService.registerUser(email, "layout-password-1");
        // The membership is fetched again by account and user id before the role is attached.
        AccountUser admin = accountUserRepository.findByAccountIdAndUser_Id(
                registered.getAccount().getId(), registered.getUser().getId()).orElseThrow();
        // buildAccountRole ties the new role to the admin's account. The role is saved before it
        // is added, so the membership links to a stored role.
        AccountRole support = accountRoleService.buildAccountRole(admin.getAccount());
        support.setName("Support");
        support.getPermissions().add(CommonPermissions.LOGIN_AS_USER);
        admin.getAccountRoles().add(accountRoleRepository.save(support));
        // Saving the membership stores the new role link, and the saved copy is returned.
        return accountUserRepository.save(admin);
    }

    private void clickUserMenuItem(String titleKey) {
        // The user menu is looked up by its id in the current UI.
        clickUserMenuItem($(MenuBar.class).id("user-menu"), titleKey);
    }

    private static void clickUserMenuItem(MenuBar userMenu, String titleKey) {
        // The entries are the texts in the first top-level item's submenu, so the user menu must
        // keep its entries under that one item.
        List<String> entries = userMenu.getItems().getFirst().getSubMenu().getItems().stream().map(MenuItem::getText).toList();
        // If the translated title is missing, this fails with the key as its message, before
        // indexOf could return -1 to the click.
        assertThat(entries).as(titleKey).contains(Translations.translate(titleKey));
        // clickItem(0, n) clicks item n of top-level item 0's submenu, where n is the position of
        // the translated title.
        new MenuBarTester<>(userMenu).clickItem(0, entries.indexOf(Translations.translate(titleKey)));
    }

    @Test
    void sideNavShowsWhatTheRoleAllowsAndTheUserMenuOpensItsDialogs() throws Throwable {
        String email = uniqueEmail("layout");
        adminWithLoginAs(email);

        signIn(email);
        navigate(HelloWorldView.class);

        // Top-level items and their direct children are flattened together, so paths one level
        // down count too. Deeper items are not checked.
        List<String> paths = $(SideNav.class).single().getItems().stream()
                .flatMap(item -> Stream.concat(Stream.of(item), item.getItems().stream()))
                .map(SideNavItem::getPath).toList();
        // Both sides are checked, so an entry that shows up beyond what the role allows fails the
        // test too.
        assertThat(paths).contains("hello-world", "dashboard", "usersandgroups")
                .doesNotContain("upcoming", "accounts", "sysadmin/users", "subscription-configurations");

        // The two lists are matched by index: the i-th title must open the i-th dialog class.
        List<Class<?>> dialogs = List.of(MyProfileDialog.class, MyAccountDialog.class, LoginAsUserDialog.class);
        List<String> titles = List.of("myprofile.title", "myaccount.title", "login-as-user.title");
        for (int i = 0; i < dialogs.size(); i++) {
            clickUserMenuItem(titles.get(i));
            // The raw Class cast lets $ accept a Class<?> taken from the list.
            assertThat($((Class) dialogs.get(i)).exists()).as(titles.get(i)).isTrue();
        }
    }

    @Test
    void myProfileOffersTheSecondFactorOnlyWhileMfaIsOn() throws Throwable {
        String email = uniqueEmail("profile");
        userManagementService.registerUser(email, "profile-password-1");
        try {
            // true first, then false. Each pass signs in again, so the profile is built under each
            // setting.
            for (boolean on : new boolean[] {true, false}) {
                // The flag is set by reflection on the shared settings bean, so it holds beyond
                // this test until the finally block resets it.
                ReflectionTestUtils.setField(mfaSettings, "enabled", on);
                signIn(email);
                navigate(HelloWorldView.class);
                clickUserMenuItem("myprofile.title");
                assertThat($(MfaProfileSection.class).exists()).as("MFA on: " + on).isEqualTo(on);
            }
        } finally {
            // Restored even when an assertion fails, so later tests see MFA on.
            ReflectionTestUtils.setField(mfaSettings, "enabled", true);
        }
    }

    @Test
    void whileLoggedInAsAnotherMemberTheUserMenuLeadsBack() throws Throwable {
        String email = uniqueEmail("support");
        AccountUser admin = adminWithLoginAs(email);
        // The {noop} prefix stores the password as given. The member is never signed in with it
        // here.
        User member = userService.saveUser(userService.createUser(uniqueEmail("member"), "{noop}x"));
        // Puts the member in the admin's account as an active USER.
        accountUserRepository.save(new AccountUser(member, admin.getAccount(), Role.USER, MembershipStatus.ACTIVE, null));
        // The admin's details and authorities back the authenticated token of the browserless
        // user.
        UserDetails details = userDetailsService.loadUserByUsername(email);

        // two windows of one session: the page reload after each switch builds a new UI
        SecuredBrowserlessApplicationContext<Authentication> browser = SpringBrowserlessApplicationContext.createSecured(spring, "be.tallenex.vaadincommon");
        // The browser context is closed in finally, so it is released even when an assertion
        // fails.
        try {
            // The user context starts already signed in as the admin, without going through the
            // login form.
            BrowserlessUserContext support = browser.newUser(UsernamePasswordAuthenticationToken.authenticated(details, null, details.getAuthorities()));
            try (BrowserlessUIContext first = support.newWindow()) {
                first.navigate(HelloWorldView.class);
                // loginAs switches the authentication to the member; leaving the try block closes
                // this window.
                authenticationService.loginAs(member.getUsername());
            }
            try (BrowserlessUIContext reloaded = support.newWindow()) {
                // Navigating in the second window must show the member's identity.
                reloaded.navigate(HelloWorldView.class);
                assertThat(SecurityContextHolder.getContext().getAuthentication().getName()).isEqualTo(member.getUsername());
                // The menu is taken from this window through its own find, then the shared helper
                // clicks the exit entry.
                clickUserMenuItem(reloaded.find(MenuBar.class).withId("user-menu").single(), "login-as-user.exit");
                // Exiting gives back the admin's authentication and ends the impersonation.
                assertThat(SecurityContextHolder.getContext().getAuthentication().getName()).isEqualTo(email);
                assertThat(authenticationService.isImpersonating()).isFalse();
            }
        } finally {
            browser.close();
        }
    }
}
