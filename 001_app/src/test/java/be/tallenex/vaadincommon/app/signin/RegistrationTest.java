package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaRepository;
import be.tallenex.vaadincommon.core.security.altcha.AltchaWidget;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.views.usermanagement.registration.RegistrationView;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.PasswordField;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Job 4 (DIRECT mode): a visitor registers on RegistrationView; the user, a new account with the
 * ADMIN membership and its trial licence exist, and the registration mail reached the SMTP server.
 */
class RegistrationTest extends SignInTestBase {

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    SubscriptionConfigurationService configurationService;
    @Autowired
    SubscriptionFormulaRepository formulaRepository;

    /** A system administrator has switched trial licences on and chosen the trial formula (job 18). */
    @BeforeEach
    void trialFormula() {
        SubscriptionConfiguration configuration = configurationService.getActiveConfiguration().orElseThrow();
        configuration.setTrialLicensesEnabled(true);
        configurationService.update(configuration);
        if (configurationService.getActiveSubscriptionFormulas().stream().noneMatch(SubscriptionFormula::isUseForTrialLicense)) {
            SubscriptionFormula formula = new SubscriptionFormula("Trial", "Trial formula", BigDecimal.TEN, 1);
            formula.setUseForTrialLicense(true);
            formula.setSubscriptionConfiguration(configuration);
            formulaRepository.save(formula);
        }
    }

    @Test
    void directRegistrationCreatesUserAccountAdminMembershipAndTrialLicenceAndMails() throws Exception {
        String email = uniqueEmail("register");
        navigate(RegistrationView.class);
        test($(EmailField.class).single()).setValue(email);
        $(PasswordField.class).all().forEach(field -> test(field).setValue("secret-password-1"));
        solveAltcha($(AltchaWidget.class).single());
        test($(Button.class).withTheme(ButtonVariant.PRIMARY).single()).click();

        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM users u"
                + " JOIN account_user au ON au.user_id = u.id AND au.status = 'ACTIVE'"
                + " JOIN account_user_roles r ON r.account_user_id = au.id AND r.roles = 'ADMIN'"
                + " JOIN account a ON a.id = au.account_id AND a.created_by = u.id"
                + " JOIN license l ON l.account_id = a.id AND l.status = 'TRIAL'"
                + " WHERE u.username = ?", Integer.class, email)).isEqualTo(1);
        assertThat(awaitMailTo(email).getSubject()).contains("Registratie");
    }
}
