/*
 * Posts the login form through the MockMvc security chain twice, first with a wrong password and
 * then with the right one. The refused attempt must redirect to /login?error and leave no security
 * context in the session. The accepted attempt must store a context that names the user and
 * carries ROLE_ADMIN, and it must set a remember-me cookie.
 */
package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;


import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The login form's POST goes through the program's security chain; a wrong password is
 * refused back to the login page, the right one signs the user in with the membership's role and
 * remembers the login.
 */
class LoginTest extends SignInTestBase {


    @Test
    void wrongPasswordIsRefusedAndTheRightOneSignsIn() throws Throwable {
        String email = uniqueEmail("login");
        userManagementService.registerUser(email, "right-password-1");
        MockMvc mvc = securityChain();

        // Both attempts use this one session, so the null check after the refusal is made on the
        // same session the later login fills.
        MockHttpSession session = new MockHttpSession();
        MvcResult refused = submitLogin(mvc, session, email, "wrong-password");
        assertThat(refused.getResponse().getRedirectedUrl()).isEqualTo("/login?error");
        assertThat(session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).isNull();

        MvcResult accepted = submitLogin(mvc, session, email, "right-password-1");
        assertThat(accepted.getResponse().getRedirectedUrl()).doesNotContain("error");
        // The context is read from the accepted request's current session rather than from the
        // original object, since the login may have replaced it.
        SecurityContext signedIn = (SecurityContext) ((MockHttpSession) accepted.getRequest().getSession())
                .getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
        assertThat(signedIn.getAuthentication().getName()).isEqualTo(email);
        // Authorities are compared by their string form.
        assertThat(signedIn.getAuthentication().getAuthorities()).extracting(Object::toString).contains("ROLE_ADMIN");
        assertThat(accepted.getResponse().getCookie("remember-me")).as("remember-me token stored").isNotNull();
    }
}
