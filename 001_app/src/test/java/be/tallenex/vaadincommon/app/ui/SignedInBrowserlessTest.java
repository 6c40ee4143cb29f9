package be.tallenex.vaadincommon.app.ui;

import be.tallenex.vaadincommon.app.SharedTestContext;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserFactory;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.services.UserException;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.session.SessionContext;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.vaadin.browserless.SpringBrowserlessTest;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Browserless UI tests against the program's own Spring context (the same one as AppTestBase) and
 * MariaDB, signed in as a fresh account admin or system admin: the user, account and membership are
 * made through the program's services, the principal comes from its UserDetailsService (as at login),
 * and a fresh session and UI are then opened, so RouteSecurityListener fills the session context for
 * that membership as it does on UI init.
 */
@SpringBootTest
@ActiveProfiles("test")
public abstract class SignedInBrowserlessTest extends SpringBrowserlessTest implements SharedTestContext {

    @RegisterExtension
    protected static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(
            Integer.parseInt(System.getenv().getOrDefault("SMTP_TEST_PORT", "3025")), null, ServerSetup.PROTOCOL_SMTP));

    protected static final String PASSWORD = "Secret-pass-123";

    @Autowired
    protected UserManagementService userManagementService;
    @Autowired
    protected UserService userService;
    @Autowired
    protected UserGroupService userGroupService;
    @Autowired
    protected AccountRepository accountRepository;
    @Autowired
    protected AccountUserRepository accountUserRepository;
    @Autowired
    private AccountUserFactory accountUserFactory;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private UserDetailsService userDetailsService;

    /** A unique e-mail address for this run. */
    protected static String uniqueEmail(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.test";
    }

    /** A unique short name for this run. */
    protected static String unique(String prefix) {
        return prefix + " " + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A group of the admin's account, saved without members as the groups screens do. */
    protected UserGroup addGroup(AccountUser admin, String name) throws Exception {
        UserGroup group = userGroupService.buildUserGroup();
        group.setAccount(admin.getAccount());
        group.setName(name);
        userGroupService.saveWithMembers(group, Set.of(), admin.getUser());
        return userGroupService.getByUuid(group.getUuid()).orElseThrow();
    }

    /** Registers a new user with a new account (ADMIN membership) and signs it in. */
    protected AccountUser signInAsAccountAdmin() {
        AccountUser membership;
        try {
            membership = userManagementService.registerUser(uniqueEmail("admin"), PASSWORD);
        } catch (UserException e) {
            throw new IllegalStateException(e);
        }
        // The membership returned is the unsaved instance: it is read back by account and user.
        membership = accountUserRepository.findByAccountIdAndUser_Id(
                membership.getAccount().getId(), membership.getUser().getId()).orElseThrow();
        signIn(membership);
        return membership;
    }

    /** Makes a new user with a SYSTEM_ADMIN membership of the system account (-1) and signs it in. */
    protected AccountUser signInAsSystemAdmin() {
        User user = userService.createUser(uniqueEmail("sysadmin"), passwordEncoder.encode(PASSWORD));
        user.addAccountUser(accountUserFactory, accountRepository.findById(-1L).orElseThrow(),
                Role.SYSTEM_ADMIN, MembershipStatus.ACTIVE, null);
        User saved = userService.saveUser(user);
        AccountUser membership = accountUserRepository.findByAccountIdAndUser_Id(-1L, saved.getId()).orElseThrow();
        signIn(membership);
        return membership;
    }

    /**
     * Puts the membership's user in the security context with the authorities login gives it, then
     * opens a fresh session and UI for it.
     */
    protected void signIn(AccountUser membership) {
        UserDetails principal = userDetailsService.loadUserByUsername(membership.getUser().getUsername());
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
        cleanVaadinEnvironment();
        initVaadinEnvironment();
        if (!membership.getId().equals(SessionContext.sessionContext().getAccountUserId())) {
            throw new IllegalStateException("The session context was not filled for membership " + membership.getId());
        }
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }
}
