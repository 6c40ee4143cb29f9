package be.tallenex.vaadincommon.app.signin;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import be.tallenex.vaadincommon.app.SharedTestContext;
import be.tallenex.vaadincommon.app.services.AltchaServiceTest;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.altcha.AltchaWidget;
import be.tallenex.vaadincommon.core.security.mfa.Base32;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.services.UserService;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;

import jakarta.mail.internet.MimeMessage;
import jakarta.servlet.Filter;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Browserless Vaadin tests in the program's own Spring context (the same one as AppTestBase: MariaDB,
 * profile "test", GreenMail on $SMTP_TEST_PORT, the stand-ins), with the helpers a sign-in test needs:
 * sign a user in through the program's UserDetailsService, solve the ALTCHA challenge as the browser
 * widget would, find a mail by its intercepted recipient, and post to the program's security filter
 * chain (MockMvc).
 */
@SpringBootTest
@ActiveProfiles("test")
public abstract class SignInTestBase extends SpringBrowserlessTest implements SharedTestContext {

    @RegisterExtension
    protected static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(
            Integer.parseInt(System.getenv().getOrDefault("SMTP_TEST_PORT", "3025")), null, ServerSetup.PROTOCOL_SMTP));

    @Autowired
    protected UserDetailsService userDetailsService;
    @Autowired
    protected UserManagementService userManagementService;
    @Autowired
    protected UserService userService;
    @Autowired
    WebApplicationContext webApplicationContext;
    @Autowired
    @Qualifier("springSecurityFilterChain")
    Filter springSecurityFilterChain;

    @Override
    protected Set<String> scanPackages() {
        return Set.of("be.tallenex.vaadincommon");
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    protected static String uniqueEmail(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /**
     * Signs the user in as the login form would (the principal and authorities of the program's
     * UserDetailsService), then opens a fresh session and UI so the UI init listeners see the user.
     */
    /** Registers a user under a unique address, as the registration screen does, and answers it. */
    protected User registeredUser(String prefix, String password) throws Throwable {
        String email = uniqueEmail(prefix);
        userManagementService.registerUser(email, password);
        return userService.findByUsernameIgnoreCase(email).orElseThrow();
    }

    protected UserDetails signIn(String username) {
        UserDetails details = userDetailsService.loadUserByUsername(username);
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(details, null, details.getAuthorities()));
        reopenUi();
        return details;
    }

    protected void reopenUi() {
        cleanVaadinEnvironment();
        initVaadinEnvironment();
    }

    /** Solves the widget's challenge and reports the "verified" state, as the browser widget does. */
    protected static void solveAltcha(AltchaWidget widget) throws Exception {
        JsonMapper json = JsonMapper.shared();
        JsonNode challenge = json.readTree(widget.getElement().getAttribute("challenge"));
        ObjectNode data = json.createObjectNode()
                .put("event.detail.state", "verified")
                .put("event.detail.payload", AltchaServiceTest.encode(AltchaServiceTest.solve(challenge)));
        widget.getElement().getNode().getFeature(ElementListenerMap.class)
                .fireEvent(new DomEvent(widget.getElement(), "statechange", data));
    }

    /** The mail sent to {@code to} (outside production the subject carries the original recipient). */
    protected static MimeMessage awaitMailTo(String to) throws Exception {
        long until = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < until) {
            for (MimeMessage message : greenMail.getReceivedMessages()) {
                if (message.getSubject() != null && message.getSubject().contains(to)) {
                    return message;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No mail reached the SMTP server for " + to);
    }

    /** The program's security filter chain; what passes it reaches no servlet (Vaadin's is not in MockMvc). */
    protected MockMvc securityChain() {
        return MockMvcBuilders.webAppContextSetup(webApplicationContext)
                .addFilters(springSecurityFilterChain, (request, response, chain) -> { })
                .build();
    }

    /** Posts the login form as LoginView does (remember-me ticked), with the CSRF token of the session. */
    protected static MvcResult submitLogin(MockMvc mvc, MockHttpSession session, String username, String password) throws Exception {
        CsrfToken csrf = (CsrfToken) mvc.perform(get("/login").servletPath("/login").session(session))
                .andReturn().getRequest().getAttribute(CsrfToken.class.getName());
        return mvc.perform(post("/login").servletPath("/login").session(session)
                        .param("username", username).param("password", password).param("remember-me", "on")
                        .param(csrf.getParameterName(), csrf.getToken()))
                .andReturn();
    }

    /** Posts a second-factor code to /mfa/verify as MfaView's form does; gives where it redirects. */
    protected static String verify(MockMvc mvc, MockHttpSession session, String code) throws Exception {
        return mvc.perform(post("/mfa/verify").servletPath("/mfa/verify").session(session).param("code", code))
                .andReturn().getResponse().getRedirectedUrl();
    }

    /** The authenticator app's code (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits). */
    protected static String totp(String base32Secret, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Base32.decode(base32Secret), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int offset = hash[hash.length - 1] & 0x0F;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF;
        return String.format("%06d", binary % 1_000_000);
    }
}
