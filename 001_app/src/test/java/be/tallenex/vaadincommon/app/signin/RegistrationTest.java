/*
 * Drives the registration screen without a browser in both registration modes, then checks the
 * outcome with SQL counts over the joined tables and through the mail GreenMail received. A
 * before-each step makes sure trial licences are on and a trial formula exists, which the direct
 * test's TRIAL licence join depends on. Each test takes a fresh address from uniqueEmail, so rows
 * and mails from other tests don't match. It solves the ALTCHA widget before clicking the primary
 * button, and finds its mail by that address in the subject.
 */
package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaRepository;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.altcha.AltchaWidget;
import be.tallenex.vaadincommon.core.services.RegistrationMode;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.views.usermanagement.forgotpassword.SetPasswordView;
import be.tallenex.vaadincommon.core.views.usermanagement.registration.RegistrationView;

import com.icegreen.greenmail.util.GreenMailUtil;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * In DIRECT mode a visitor registers on RegistrationView; the user, a new account with the
 * ADMIN membership and its trial licence exist, and the registration mail reached the SMTP server.
 * In EMAIL_ACTIVATION mode nothing is created until the mailed link sets the password; then the
 * user and the company's BUSINESS account exist.
 */
class RegistrationTest extends SignInTestBase {

    /**
     * Reads the tables directly, so the assertions don't depend on the services that did the
     * writing.
     */
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    SubscriptionConfigurationService configurationService;
    @Autowired
    SubscriptionFormulaRepository formulaRepository;
    @Autowired
    CommonApplicationProperties properties;

    /** A system administrator has switched trial licences on and chosen the trial formula. */
    @BeforeEach
    void trialFormula() {
        // Setup needs an active subscription configuration to exist; without one orElseThrow fails
        // before any test runs.
        SubscriptionConfiguration configuration = configurationService.getActiveConfiguration().orElseThrow();
        configuration.setTrialLicensesEnabled(true);
        configurationService.update(configuration);
        // A formula is added only when no active one is marked for trial, so repeated setups don't
        // add another trial formula each time.
        if (configurationService.getActiveSubscriptionFormulas().stream().noneMatch(SubscriptionFormula::isUseForTrialLicense)) {
            SubscriptionFormula formula = new SubscriptionFormula("Trial", "Trial formula", BigDecimal.TEN, 1);
            formula.setUseForTrialLicense(true);
            // Linked to the active configuration whose trial flag was just switched on.
            formula.setSubscriptionConfiguration(configuration);
            formulaRepository.save(formula);
        }
    }

    @Test
    void directRegistrationCreatesUserAccountAdminMembershipAndTrialLicenceAndMails() throws Exception {
        String email = uniqueEmail("register");
        navigate(RegistrationView.class);
        test($(EmailField.class).single()).setValue(email);
        // Every password field gets the same value, so the password and its repeat match however
        // many fields the screen shows.
        $(PasswordField.class).all().forEach(field -> test(field).setValue("secret-password-1"));
        // The widget reports a verified state, as the browser would, before the form is submitted.
        solveAltcha($(AltchaWidget.class).single());
        // The submit button is the only PRIMARY-themed button; a second one would make single()
        // fail.
        test($(Button.class).withTheme(ButtonVariant.PRIMARY).single()).click();

        // The count is 1 only when every join holds at once: an ACTIVE membership with the ADMIN
        // role, in an account the user created, carrying a TRIAL licence. A missing role or
        // licence gives 0.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM users u"
                + " JOIN account_user au ON au.user_id = u.id AND au.status = 'ACTIVE'"
                + " JOIN account_user_roles r ON r.account_user_id = au.id AND r.roles = 'ADMIN'"
                + " JOIN account a ON a.id = au.account_id AND a.created_by = u.id"
                + " JOIN license l ON l.account_id = a.id AND l.status = 'TRIAL'"
                + " WHERE u.username = ?", Integer.class, email)).isEqualTo(1);
        // The mail is found by the address in its subject; the subject must also contain the
        // registration word.
        assertThat(awaitMailTo(email).getSubject()).contains("Registratie");
    }

    @Test
    void emailActivationMailsALinkThatCreatesTheCompanyAccount() throws Exception {
        String email = uniqueEmail("activate");
        // The mode is set on the shared properties bean only while the view is opened, so the
        // screen is built in EMAIL_ACTIVATION mode. The finally puts DIRECT back even if
        // navigation throws, so later tests see the default.
        ReflectionTestUtils.setField(properties, "registrationMode", RegistrationMode.EMAIL_ACTIVATION);
        try {
            navigate(RegistrationView.class);
        } finally {
            ReflectionTestUtils.setField(properties, "registrationMode", RegistrationMode.DIRECT);
        }
        test($(EmailField.class).single()).setValue(email);
        // The three text fields are taken in screen order: first name, last name, company name.
        List<TextField> names = $(TextField.class).all();
        test(names.get(0)).setValue("Ann");
        test(names.get(1)).setValue("Smith");
        // The surrounding spaces are deliberate: the final query looks for 'Smith Works', so the
        // company name must be stored trimmed.
        test(names.get(2)).setValue("  Smith Works  ");
        solveAltcha($(AltchaWidget.class).single());
        test($(Button.class).withTheme(ButtonVariant.PRIMARY).single()).click();
        // Until the mailed link is used, no user row exists for the address.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM users WHERE username = ?", Integer.class, email)).isZero();

        // The link carries a 36-character token of hex digits and dashes; group 1 is that token,
        // used as the route parameter below.
        Matcher link = Pattern.compile("/setpassword/([0-9a-f-]{36})").matcher(GreenMailUtil.getBody(awaitMailTo(email)));
        assertThat(link.find()).isTrue();
        navigate("setpassword/" + link.group(1), SetPasswordView.class);
        $(PasswordField.class).all().forEach(field -> test(field).setValue("activated-password-1"));
        // The submit button is found by its translated label, so the test follows whatever text
        // the active locale gives it.
        test($(Button.class).withText(Translations.translate("set-password.button.submit")).single()).click();

        // Unlike the direct test, membership status isn't checked here; the count is 1 only for a
        // user named Ann who is ADMIN of a BUSINESS account called 'Smith Works'.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM users u"
                + " JOIN account_user au ON au.user_id = u.id"
                + " JOIN account_user_roles r ON r.account_user_id = au.id AND r.roles = 'ADMIN'"
                + " JOIN account a ON a.id = au.account_id AND a.name = 'Smith Works' AND a.account_type = 'BUSINESS'"
                + " WHERE u.username = ? AND u.first_name = 'Ann'", Integer.class, email)).isEqualTo(1);
    }
}
