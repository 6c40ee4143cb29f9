package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import be.tallenex.vaadincommon.core.services.UserManagementService;

import jakarta.servlet.Filter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Job 3: the login form's POST goes through the program's security chain; a wrong password is
 * refused back to the login page, the right one signs the user in with the membership's role.
 */
class LoginTest extends SignInTestBase {

    @Autowired
    WebApplicationContext context;
    @Autowired
    @Qualifier("springSecurityFilterChain")
    Filter springSecurityFilterChain;
    @Autowired
    UserManagementService userManagementService;

    @Test
    void wrongPasswordIsRefusedAndTheRightOneSignsIn() throws Throwable {
        String email = uniqueEmail("login");
        userManagementService.registerUser(email, "right-password-1");
        MockMvc mvc = securityChain();

        MockHttpSession session = new MockHttpSession();
        MvcResult refused = submitLogin(mvc, session, email, "wrong-password");
        assertThat(refused.getResponse().getRedirectedUrl()).isEqualTo("/login?error");
        assertThat(session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).isNull();

        MvcResult accepted = submitLogin(mvc, session, email, "right-password-1");
        assertThat(accepted.getResponse().getRedirectedUrl()).doesNotContain("error");
        SecurityContext signedIn = (SecurityContext) ((MockHttpSession) accepted.getRequest().getSession())
                .getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
        assertThat(signedIn.getAuthentication().getName()).isEqualTo(email);
        assertThat(signedIn.getAuthentication().getAuthorities()).extracting(Object::toString).contains("ROLE_ADMIN");
    }

    /** The program's security filter chain; what passes it reaches no servlet (Vaadin's is not in MockMvc). */
    MockMvc securityChain() {
        return MockMvcBuilders.webAppContextSetup(context)
                .addFilters(springSecurityFilterChain, (request, response, chain) -> { })
                .build();
    }

    /** Posts the login form as LoginOverlay does, with the CSRF token of the session. */
    static MvcResult submitLogin(MockMvc mvc, MockHttpSession session, String username, String password) throws Exception {
        CsrfToken csrf = (CsrfToken) mvc.perform(get("/login").servletPath("/login").session(session))
                .andReturn().getRequest().getAttribute(CsrfToken.class.getName());
        return mvc.perform(post("/login").servletPath("/login").session(session)
                        .param("username", username).param("password", password)
                        .param(csrf.getParameterName(), csrf.getToken()))
                .andReturn();
    }
}
