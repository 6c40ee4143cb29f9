/*
 * Covers both routes to enrolling a TOTP second factor. In the first, the profile section is added
 * to the current UI, and its setup dialog shows the QR image and the manual key. A code computed
 * from that key confirms enrolment, and the recovery codes it shows are then tried at /mfa/verify
 * through the MockMvc chain. In the second, an authenticated sign-in is parked in both a mock HTTP
 * session and the Vaadin session, and MfaView shows the enrolment panel. Its secret is copied to
 * the mock session so that a posted code enrols. loginToSecondFactor brings a fresh session up to
 * the /mfa redirect.
 */
package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.security.mfa.MfaSessionState;
import be.tallenex.vaadincommon.core.views.security.MfaEnrolmentPanel;
import be.tallenex.vaadincommon.core.views.security.MfaProfileSection;
import be.tallenex.vaadincommon.core.views.security.MfaSetupDialog;
import be.tallenex.vaadincommon.core.views.security.MfaView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedHttpSession;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Enrolment with the QR code of MfaEnrolmentPanel (an SVG data URI, with the manual key):
 * from the profile's MFA section, after which a shown recovery code passes /mfa/verify at login once,
 * not twice; and at login, where MfaView shows it to a parked sign-in and the code posted to
 * /mfa/verify enrols.
 */
class MfaEnrolmentTest extends SignInTestBase {

    @Autowired
    MfaService mfaService;

    @Test
    void enrolWithTheQrCodeThenSignInOnceWithARecoveryCode() throws Throwable {
        User user = registeredUser("enrol", "enrol-password-1");
        String email = user.getUsername();
        signIn(email);
        // The section is attached straight to the current UI, with the signed-in user and the real
        // MfaService.
        UI.getCurrent().add(new MfaProfileSection(user, mfaService));

        test($(Button.class).id("mfa-profile-set-up")).click();
        MfaSetupDialog dialog = $(MfaSetupDialog.class).first();
        String qr = $(Image.class, dialog).first().getSrc();
        assertThat(qr).startsWith("data:image/svg+xml;base64,");
        // The text after the first comma is Base64-decoded and must be SVG markup.
        assertThat(new String(Base64.getDecoder().decode(qr.substring(qr.indexOf(',') + 1)), StandardCharsets.UTF_8))
                .startsWith("<svg");
        // The manual key is shown in space-separated groups. Removing the spaces gives the secret
        // the code is computed from.
        String secret = $(Span.class, dialog).withClassName("vc-font-mono").first().getText().replace(" ", "");
        // epochSecond / 30 is the current 30-second TOTP step. For example, at 1,000,000,020
        // seconds the step is 33,333,334.
        test($(TextField.class, dialog).id("mfa-setup-code")).setValue(totp(secret, Instant.now().getEpochSecond() / 30));
        test($(Button.class, dialog).id("mfa-setup-confirm")).click();

        assertThat(mfaService.isEnrolled(user)).isTrue();
        List<String> recoveryCodes = $(Span.class, $(Div.class).id("mfa-recovery-codes")).all().stream()
                .map(Span::getText).toList();
        // Enrolment must show exactly ten recovery codes.
        assertThat(recoveryCodes).hasSize(10);

        MockMvc mvc = securityChain();
        // Each call signs in anew to reach /mfa. The first use of a recovery code continues to
        // /hello-world.
        assertThat(verify(mvc, loginToSecondFactor(mvc, email), recoveryCodes.getFirst())).isEqualTo("/hello-world");
        // The same code is refused in a fresh login, so a recovery code is used up once it passes.
        assertThat(verify(mvc, loginToSecondFactor(mvc, email), recoveryCodes.getFirst())).isEqualTo("/mfa?error");
        // Ten codes shown, minus the one used, leaves 9.
        assertThat(mfaService.remainingRecoveryCodes(user)).isEqualTo(9);
    }

    @Test
    void mfaViewShowsTheQrCodeToAParkedSignInAndItsCodeEnrolsAtMfaVerify() throws Throwable {
        User user = registeredUser("enrol-login", "enrol-password-1");
        String email = user.getUsername();
        UserDetails details = userDetailsService.loadUserByUsername(email);
        // An authenticated token carrying the user's authorities, ready to be parked.
        Authentication pending = UsernamePasswordAuthenticationToken.authenticated(details, null, details.getAuthorities());
        // What MfaGateFilter parks after the password; the Vaadin UI and the filter chain share this HTTP session.
        MockHttpSession session = new MockHttpSession();
        MfaSessionState.park(session, pending, "/hello-world");
        // The Vaadin session wraps an HTTP session; parking the sign-in there too is what lets
        // MfaView find it.
        MfaSessionState.park(((WrappedHttpSession) VaadinSession.getCurrent().getSession()).getHttpSession(), pending, "/hello-world");

        UI.getCurrent().navigate(MfaView.class);
        assertThat($(MfaEnrolmentPanel.class).exists()).isTrue();
        assertThat($(Image.class).first().getSrc()).startsWith("data:image/svg+xml;base64,");
        String secret = $(Span.class).withClassName("vc-font-mono").first().getText().replace(" ", "");
        // The shown key must equal the enrolment secret MfaView stored in the Vaadin session.
        assertThat(secret).isEqualTo(MfaSessionState.enrolmentSecret(VaadinSession.getCurrent().getSession()));
        // Copied to the mock session so that the /mfa/verify request holds the same secret the
        // code is computed from.
        MfaSessionState.setEnrolmentSecret(session, secret);

        // A valid code during enrolment leads on to the recovery-code page instead of the page
        // asked for.
        assertThat(verify(securityChain(), session, totp(secret, Instant.now().getEpochSecond() / 30)))
                .isEqualTo("/mfa/recovery-codes");
        assertThat(mfaService.isEnrolled(user)).isTrue();
    }

    /**
     * Every session signs in with the enrol password, so this helper only works for users
     * registered with it.
     */
    private static MockHttpSession loginToSecondFactor(MockMvc mvc, String email) throws Exception {
        MockHttpSession session = new MockHttpSession();
        submitLogin(mvc, session, email, "enrol-password-1");
        // The first page request of an enrolled user is held at /mfa. This proves the session sits
        // between the password and the second factor.
        assertThat(mvc.perform(get("/hello-world").servletPath("/hello-world").session(session)).andReturn()
                .getResponse().getRedirectedUrl()).isEqualTo("/mfa");
        return session;
    }
}
