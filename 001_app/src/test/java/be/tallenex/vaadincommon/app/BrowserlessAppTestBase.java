package be.tallenex.vaadincommon.app;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.security.CommonUserDetailsService;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.services.UserService;

import com.vaadin.browserless.SpringBrowserlessTest;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.test.context.ActiveProfiles;

/**
 * A browserless Vaadin UI in the program's shared test context (the same configuration as
 * {@link AppTestBase}), signed in, before the UI is made, as a new registered member holding
 * {@link #roles()} on its own account.
 */
@SpringBootTest
@ActiveProfiles("test")
public abstract class BrowserlessAppTestBase extends SpringBrowserlessTest implements SharedTestContext {

    @Autowired
    protected UserManagementService userManagementService;
    @Autowired
    protected UserService userService;
    @Autowired
    protected CommonUserDetailsService userDetailsService;

    /** The signed-in member, or null when {@link #roles()} is empty. */
    protected AccountUser member;

    /** The member's roles; empty leaves the UI anonymous. */
    protected Set<Role> roles() {
        return Set.of(Role.USER);
    }

    @BeforeEach
    @Override
    protected void initVaadinEnvironment() {
        if (!roles().isEmpty()) {
            String username = "member-" + UUID.randomUUID() + "@example.test";
            try {
                userManagementService.registerUser(username, "Secret-12345");
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
            member = userService.getActiveMemberships(userService.findByUsernameIgnoreCase(username).orElseThrow().getId()).getFirst();
            member.getRoles().clear();
            member.getRoles().addAll(roles());
            member = userService.save(member);
            UserDetails details = userDetailsService.loadUserByUsername(member.getUser().getUsername());
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities()));
        }
        super.initVaadinEnvironment();
    }

    @AfterEach
    @Override
    protected void cleanVaadinEnvironment() {
        super.cleanVaadinEnvironment();
        SecurityContextHolder.clearContext();
    }
}
