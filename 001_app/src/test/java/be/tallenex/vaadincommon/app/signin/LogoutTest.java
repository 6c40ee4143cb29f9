/*
 * Signs in through the MockMvc security chain, decodes the remember-me cookie to find its series,
 * and checks that the token repository holds that series. A GET then fetches a CSRF token for the
 * signed-in session. The logout POST sends the session, the cookie and the token. The test asserts
 * that the session is invalidated, the series is gone, and the response expires the cookie.
 */
package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;


import jakarta.servlet.http.Cookie;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Logging out through the program's security chain ends the session and removes the
 * remember-me token that the login stored.
 */
class LogoutTest extends SignInTestBase {

    @Autowired
    PersistentTokenRepository tokenRepository;

    @Test
    void logoutEndsTheSessionAndRemovesTheRememberMeToken() throws Throwable {
        String email = uniqueEmail("logout");
        userManagementService.registerUser(email, "logout-password-1");
        MockMvc mvc = securityChain();
        MvcResult login = submitLogin(mvc, new MockHttpSession(), email, "logout-password-1");
        // The login may have replaced the session, so the request's current one is used for the
        // logout.
        MockHttpSession session = (MockHttpSession) login.getRequest().getSession();
        Cookie rememberMe = login.getResponse().getCookie("remember-me");
        // The cookie value is Base64 of URL-encoded fields joined by colons, with the series
        // first. The code decodes the Base64, splits on ':', takes field 0 and URL-decodes it.
        String series = URLDecoder.decode(new String(Base64.getDecoder().decode(rememberMe.getValue()),
                StandardCharsets.UTF_8).split(":")[0], StandardCharsets.UTF_8);
        assertThat(tokenRepository.getTokenForSeries(series)).isNotNull();

        // The GET only lets the chain put a CSRF token into this signed-in session.
        CsrfToken csrf = (CsrfToken) mvc.perform(get("/hello-world").servletPath("/hello-world").session(session))
                .andReturn().getRequest().getAttribute(CsrfToken.class.getName());
        // The remember-me cookie is sent along so the logout can find the token for that series.
        MvcResult logout = mvc.perform(post("/logout").servletPath("/logout").session(session).cookie(rememberMe)
                .param(csrf.getParameterName(), csrf.getToken())).andReturn();

        assertThat(session.isInvalid()).as("session ended").isTrue();
        assertThat(tokenRepository.getTokenForSeries(series)).as("remember-me token removed").isNull();
        // A max age of zero tells the browser to drop the cookie.
        assertThat(logout.getResponse().getCookie("remember-me").getMaxAge()).isZero();
    }
}
