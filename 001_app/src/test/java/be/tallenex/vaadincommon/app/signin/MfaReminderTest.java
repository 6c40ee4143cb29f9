package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.views.helloworld.HelloWorldView;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.security.mfa.MfaSettings;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.notification.Notification;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * An administrator without a second factor is reminded on the first page after signing in
 * (MfaReminder), and dismissing the reminder stops it for good.
 */
class MfaReminderTest extends SignInTestBase {

    @Autowired
    MfaService mfaService;
    @Autowired
    MfaSettings mfaSettings;

    @Test
    void administratorWithoutSecondFactorIsRemindedUntilDismissing() throws Throwable {
        User user = registeredUser("remind", "remind-password-1");
        String email = user.getUsername();
        // The test settings switch the reminder off for the other view tests; on for this one.
        ReflectionTestUtils.setField(mfaSettings, "remindAdministrators", true);
        try {
            signIn(email);
            navigate(HelloWorldView.class);
            assertThat($(Notification.class).id("mfa-reminder").isOpened()).isTrue();

            test($(Button.class).id("mfa-reminder-dismiss")).click();
            assertThat(mfaService.shouldRemindToSetUp(user)).isFalse();
        } finally {
            ReflectionTestUtils.setField(mfaSettings, "remindAdministrators", false);
        }
    }
}
