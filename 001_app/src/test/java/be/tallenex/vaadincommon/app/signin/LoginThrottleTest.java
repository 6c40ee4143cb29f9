/*
 * Drives repeated form logins through the MockMvc security chain to trip the per-username
 * throttle. The login helper fetches /login to get a fresh session and its CSRF token. It then
 * posts the credentials from a chosen remote address and returns the redirect target. The test
 * fails maxFailures times, waits for the mail, and shows that even the right password now gets the
 * blocked redirect.
 */
package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;


import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.test.web.servlet.MockMvc;

/**
 * After security.login-throttle.max-failures-per-username failed logins the username is
 * blocked, the "blocked" mail goes out, and the right password is refused while the block lasts.
 */
class LoginThrottleTest extends SignInTestBase {

    /**
     * Defaults to 10 when the property is not set; the loop count follows this value.
     */
    @Value("${security.login-throttle.max-failures-per-username:10}")
    int maxFailures;

    @Test
    void tooManyFailuresBlockTheUsernameMailTheUserAndRefuseTheRightPassword() throws Throwable {
        String email = uniqueEmail("throttle");
        userManagementService.registerUser(email, "throttle-password-1");
        MockMvc mvc = securityChain();
        // An address of its own (a documentation range), so the per-address count of other tests is untouched.
        String address = "198.51.100." + ThreadLocalRandom.current().nextInt(1, 255);

        // Each of the maxFailures attempts must still be an ordinary failure. With the default of
        // 10, attempts 1 to 10 all redirect to /login?error.
        for (int i = 0; i < maxFailures; i++) {
            assertThat(login(mvc, address, email, "wrong-password")).isEqualTo("/login?error");
        }
        // The subject fragment is Dutch text, so the check depends on the language the mail is
        // written in.
        assertThat(awaitMailTo(email).getSubject()).contains("mislukte aanmeldpogingen");

        // The extra blocked marker shows that the refusal comes from the block and not from a
        // wrong password.
        assertThat(login(mvc, address, email, "throttle-password-1")).isEqualTo("/login?error&blocked");
    }

    private static String login(MockMvc mvc, String address, String username, String password) throws Exception {
        // Every attempt gets a fresh session, and the CSRF token fetched next belongs to it.
        MockHttpSession session = new MockHttpSession();
        // The GET makes the chain issue a CSRF token as a request attribute. The POST must carry
        // that token or the chain rejects it.
        CsrfToken csrf = (CsrfToken) mvc.perform(get("/login").servletPath("/login").session(session))
                .andReturn().getRequest().getAttribute(CsrfToken.class.getName());
        return mvc.perform(post("/login").servletPath("/login").session(session)
                        .with(request -> {
                            // The post-processor sets the remote address the chain sees for this
                            // request.
                            request.setRemoteAddr(address);
                            return request;
                        })
                        .param("username", username).param("password", password)
                        .param(csrf.getParameterName(), csrf.getToken()))
                .andReturn().getResponse().getRedirectedUrl();
    }
}
