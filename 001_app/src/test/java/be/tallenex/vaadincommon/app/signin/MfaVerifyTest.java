package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.mfa.Base32;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.services.UserService;

import java.nio.ByteBuffer;
import java.time.Instant;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Job 7: a user who enrolled a second factor signs in with the password, is held at /mfa, and the
 * authenticator code POSTed to /mfa/verify establishes the sign-in and continues to the page asked
 * for; a wrong code is refused.
 */
class MfaVerifyTest extends SignInTestBase {

    @Autowired
    UserManagementService userManagementService;
    @Autowired
    UserService userService;
    @Autowired
    MfaService mfaService;

    @Test
    void codeFromTheEnrolledSecretIsAcceptedAtMfaVerify() throws Throwable {
        String email = uniqueEmail("mfa");
        userManagementService.registerUser(email, "mfa-password-1");
        User user = userService.findByUsernameIgnoreCase(email).orElseThrow();
        String secret = mfaService.startEnrolment(user).secret();
        long step = Instant.now().getEpochSecond() / 30;
        assertThat(mfaService.confirmEnrolment(user, secret, totp(secret, step))).isPresent();

        MockMvc mvc = securityChain();
        MockHttpSession session = new MockHttpSession();
        submitLogin(mvc, session, email, "mfa-password-1");
        assertThat(mvc.perform(get("/hello-world").servletPath("/hello-world").session(session)).andReturn()
                .getResponse().getRedirectedUrl()).isEqualTo("/mfa");

        assertThat(verify(mvc, session, "000000".equals(totp(secret, step + 1)) ? "111111" : "000000")).isEqualTo("/mfa?error");
        assertThat(verify(mvc, session, totp(secret, step + 1))).isEqualTo("/hello-world");
        SecurityContext signedIn = (SecurityContext) session.getAttribute(
                HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
        assertThat(signedIn.getAuthentication().getName()).isEqualTo(email);
    }

    private static String verify(MockMvc mvc, MockHttpSession session, String code) throws Exception {
        return mvc.perform(post("/mfa/verify").servletPath("/mfa/verify").session(session).param("code", code))
                .andReturn().getResponse().getRedirectedUrl();
    }

    /** The authenticator app's code (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits). */
    private static String totp(String base32Secret, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Base32.decode(base32Secret), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int offset = hash[hash.length - 1] & 0x0F;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF;
        return String.format("%06d", binary % 1_000_000);
    }
}
