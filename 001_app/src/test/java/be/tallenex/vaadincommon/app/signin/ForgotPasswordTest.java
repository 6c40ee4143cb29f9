/*
 * Walks the forgot-password flow through the UI and the mail inbox. A user is registered and the
 * reset is requested with the Altcha widget solved. The set-password link is taken from the mail
 * body, and SetPasswordView at that path sets the new password. The stored user is then reloaded
 * to check the new hash and the cleared token.
 */
package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.altcha.AltchaWidget;
import be.tallenex.vaadincommon.core.views.usermanagement.forgotpassword.ForgotPasswordView;
import be.tallenex.vaadincommon.core.views.usermanagement.forgotpassword.SetPasswordView;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Forgot password on ForgotPasswordView mails a set-password link; SetPasswordView with the
 * mailed token sets the new password and clears the token.
 */
class ForgotPasswordTest extends SignInTestBase {

    @Autowired
    PasswordEncoder passwordEncoder;

    @Test
    void forgotPasswordMailsALinkThatSetsTheNewPassword() throws Throwable {
        String email = uniqueEmail("forgot");
        userManagementService.registerUser(email, "old-password-1");

        navigate(ForgotPasswordView.class);
        test($(TextField.class).single()).setValue(email);
        solveAltcha($(AltchaWidget.class).single());
        test($(Button.class).withTheme(ButtonVariant.PRIMARY).single()).click();

        // The link is matched as /setpassword/ followed by 36 hex digits and dashes, the length of
        // a UUID in text form. Group 1 holds the token.
        Matcher link = Pattern.compile("/setpassword/([0-9a-f-]{36})")
                .matcher(com.icegreen.greenmail.util.GreenMailUtil.getBody(awaitMailTo(email)));
        // find() must succeed before group(1) can be read.
        assertThat(link.find()).isTrue();
        navigate("setpassword/" + link.group(1), SetPasswordView.class);
        // Every password field gets the same value, so the new password and its confirmation
        // match.
        $(PasswordField.class).all().forEach(field -> test(field).setValue("new-password-1"));
        // The submit button is found by its translated label.
        test($(Button.class).withText(Translations.translate("set-password.button.submit")).single()).click();

        User user = userService.findByUsernameIgnoreCase(email).orElseThrow();
        assertThat(passwordEncoder.matches("new-password-1", user.getHashedPassword())).isTrue();
        assertThat(user.getForgotPasswordToken()).isNull();
    }
}
