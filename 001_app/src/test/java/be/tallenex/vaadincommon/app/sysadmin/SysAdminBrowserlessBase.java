package be.tallenex.vaadincommon.app.sysadmin;

import be.tallenex.vaadincommon.app.SharedTestContext;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.CommonUserDetailsService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.AccessDeniedView;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Browserless screens of the system administration, signed in as a fresh SYSTEM_ADMIN member of the
 * system account (-1). Same Spring context as AppTestBase.
 */
@SpringBootTest
@ActiveProfiles("test")
public abstract class SysAdminBrowserlessBase extends SpringBrowserlessTest implements SharedTestContext {

    @RegisterExtension
    protected static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(
            Integer.parseInt(System.getenv().getOrDefault("SMTP_TEST_PORT", "3025")), null, ServerSetup.PROTOCOL_SMTP));

    @Autowired
    protected UserService userService;
    @Autowired
    protected AccountRepository accountRepository;
    @Autowired
    protected AccountUserRepository accountUserRepository;

    protected User admin;
    protected AccountUser member;

    /** A unique suffix, so runs on the same database don't collide. */
    protected static String unique() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs in before the UI starts, so the session context is built for this member. */
    @BeforeEach
    @Override
    protected void initVaadinEnvironment() {
        member = signInMember();
        super.initVaadinEnvironment();
    }

    /** The member signed in for each test: by default a system administrator of the system account. */
    protected AccountUser signInMember() {
        return signIn(accountRepository.findById(-1L).orElseThrow(), Role.SYSTEM_ADMIN);
    }

    /** Signs in a fresh user with the given role in the account, as the login would. */
    protected AccountUser signIn(Account account, Role role) {
        admin = userService.saveUser(userService.createUser("user-" + unique() + "@example.com", "{noop}x"));
        AccountUser membership = accountUserRepository.save(new AccountUser(admin, account, role, MembershipStatus.ACTIVE, null));
        var authorities = userService.getAuthoritiesFromMembership(membership).stream()
                .map(SimpleGrantedAuthority::new).toList();
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                CommonUserDetailsService.createSpringSecurityUser(admin.getUsername(), "x", authorities), null, authorities));
        return membership;
    }

    @AfterEach
    @Override
    protected void cleanVaadinEnvironment() {
        // Leave the screen while its UI is still current: master-detail layouts reach their
        // UI-scoped context on detach, which the session teardown no longer provides.
        UI.getCurrent().navigate("access-denied");
        if (!(getCurrentView() instanceof AccessDeniedView)) {
            // An editor with unsaved changes asks before it is left: leave.
            test($(ConfirmDialog.class).last()).confirm();
        }
        super.cleanVaadinEnvironment();
        SecurityContextHolder.clearContext();
    }
}
