package be.tallenex.vaadincommon.emptyapp;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.vaadin.browserless.SpringBrowserlessTest;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.test.context.ActiveProfiles;

/**
 * The program's own Spring context against the local MariaDB (database vaadincommon_test005, or
 * $TEST_DB), with a GreenMail SMTP server on port 3025 (or $SMTP_TEST_PORT), for browserless view tests.
 */
@SpringBootTest
@ActiveProfiles("test")
public abstract class EmptyAppTestBase extends SpringBrowserlessTest {

    @RegisterExtension
    protected static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(
            Integer.parseInt(System.getenv().getOrDefault("SMTP_TEST_PORT", "3025")), null, ServerSetup.PROTOCOL_SMTP));

    @Autowired
    protected UserDetailsService userDetailsService;

    @Override
    protected Set<String> scanPackages() {
        return Set.of("be.tallenex.vaadincommon");
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    /** Signs the user in with the program's principal, then opens a fresh session and UI for them. */
    protected void signIn(String username) {
        UserDetails details = userDetailsService.loadUserByUsername(username);
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(details, null, details.getAuthorities()));
        cleanVaadinEnvironment();
        initVaadinEnvironment();
    }
}
