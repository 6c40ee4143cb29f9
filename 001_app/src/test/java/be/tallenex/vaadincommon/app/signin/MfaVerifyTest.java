/*
 * Enrols a TOTP secret directly through MfaService, then signs in through the MockMvc chain and
 * checks that the password alone is redirected to /mfa. At /mfa/verify a wrong code is refused and
 * the code for the next time step is accepted. The user's security context is then left in the
 * session.
 */
package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;

import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A user who enrolled a second factor signs in with the password, is held at /mfa, and the
 * authenticator code POSTed to /mfa/verify establishes the sign-in and continues to the page asked
 * for; a wrong code is refused.
 */
class MfaVerifyTest extends SignInTestBase {

    @Autowired
    MfaService mfaService;

    @Test
    void codeFromTheEnrolledSecretIsAcceptedAtMfaVerify() throws Throwable {
        User user = registeredUser("mfa", "mfa-password-1");
        String email = user.getUsername();
        // Enrolment is confirmed with the code for the current step, and confirmEnrolment must
        // return a value.
        String secret = mfaService.startEnrolment(user).secret();
        long step = Instant.now().getEpochSecond() / 30;
        assertThat(mfaService.confirmEnrolment(user, secret, totp(secret, step))).isPresent();

        MockMvc mvc = securityChain();
        MockHttpSession session = new MockHttpSession();
        submitLogin(mvc, session, email, "mfa-password-1");
        assertThat(mvc.perform(get("/hello-world").servletPath("/hello-world").session(session)).andReturn()
                .getResponse().getRedirectedUrl()).isEqualTo("/mfa");

        // A code that is sure to be wrong: 000000, unless that happens to be the real code for the
        // next step, in which case 111111.
        assertThat(verify(mvc, session, "000000".equals(totp(secret, step + 1)) ? "111111" : "000000")).isEqualTo("/mfa?error");
        // The code for step + 1 differs in step from the one used at enrolment, and it must still
        // be accepted.
        assertThat(verify(mvc, session, totp(secret, step + 1))).isEqualTo("/hello-world");
        // The security context is read from the same session that went through both the password
        // and the code.
        SecurityContext signedIn = (SecurityContext) session.getAttribute(
                HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
        assertThat(signedIn.getAuthentication().getName()).isEqualTo(email);
    }
}
