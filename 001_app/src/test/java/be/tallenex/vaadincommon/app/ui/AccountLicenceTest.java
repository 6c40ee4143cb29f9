/*
 * Runs the admin licence dialog end to end. A customer account and a formula linked to the active
 * subscription configuration are set up through services. A system administrator then opens that
 * customer in the accounts view, fills in status, formula, a 12-month duration and today's start
 * date, and saves. The stored licence is read back through LicenseService and checked for its
 * status, a zero price and an end date taken from the duration. The formula is deactivated in
 * finally, so it is cleaned up whether the assertions pass or fail.
 */
package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.data.LicenseDurationRepository;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.services.SubscriptionFormulaService;
import be.tallenex.vaadincommon.core.views.sysadmin.accounts.AccountsView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A system administrator adds a licence (no payment) to an account through
 * AdminLicenseDialog on the accounts screen.
 */
class AccountLicenceTest extends SignedInBrowserlessTest {

    @Autowired
    LicenseService licenseService;
    @Autowired
    SubscriptionFormulaService subscriptionFormulaService;
    @Autowired
    SubscriptionConfigurationService subscriptionConfigurationService;
    @Autowired
    LicenseDurationRepository licenseDurationRepository;

    @Test
    void systemAdminAddsALicenceToAnAccount() throws Throwable {
        AccountUser customer = userManagementService.registerUser(uniqueEmail("customer"), PASSWORD);
        SubscriptionFormula created = subscriptionFormulaService.createSubscriptionFormula(unique("Formula"), null, BigDecimal.TEN, 12);
        // The formula is linked to the active configuration and saved again before any UI is
        // opened, so it is stored with that link by the time the dialog's formula box is filled.
        created.setSubscriptionConfiguration(subscriptionConfigurationService.getActiveConfiguration().orElseThrow());
        SubscriptionFormula formula = subscriptionFormulaService.save(created);
        try {
            signInAsSystemAdmin();
            UI.getCurrent().navigate(AccountsView.ACCOUNTS_ROUTE_TEMPLATE + "/" + customer.getAccount().getUuid());
            // The account editor's own Save button is kept so that the dialog's Save can be picked
            // later by excluding it.
            Button editorSave = ((AccountsView) getCurrentView()).getLayout().getEditorView().getSave();

            test($(Button.class).withText(Translations.translate("account.add-license.button")).single()).click();
            test($(ComboBox.class).withCaption(Translations.translate("license.field.status", "Status")).single())
                    .selectItem(LicenseStatus.ACTIVE.toString());
            test($(ComboBox.class).withCaption(Translations.translate("license.field.formula", "Subscription Formula")).single())
                    .selectItem(formula.getName());
            // The raw ComboBox query needs an unchecked cast to be typed as LicenseDuration, so
            // that its label generator can be applied to a duration entity.
            @SuppressWarnings("unchecked")
            ComboBox<LicenseDuration> duration = $(ComboBox.class)
                    .withCaption(Translations.translate("license.field.duration", "Duration (Optional)")).single();
            // The 12-month duration comes from the repository, and its label is built with the
            // box's own generator, so selectItem matches the exact text the box shows rather than
            // a fixed string; orElseThrow fails if no such duration is stored.
            LicenseDuration year = licenseDurationRepository.findAll().stream()
                    .filter(d -> d.getDurationMonths() == 12).findFirst().orElseThrow();
            test(duration).selectItem(duration.getItemLabelGenerator().apply(year));
            test($(DatePicker.class).withCaption(Translations.translate("license.field.start-date", "Start Date")).single())
                    .setValue(LocalDate.now());
            // With the editor's button excluded, single() finds only the dialog's Save; without
            // the condition both "Save" buttons could match and single() would fail.
            test($(Button.class).withText(Translations.translate("common.save", "Save"))
                    .withCondition(button -> button != editorSave).single()).click();

            // Filtering on the formula id separates the new licence from any others on the
            // account; singleElement fails if the save stored none or more than one.
            assertThat(licenseService.findAllLicensesForAccount(customer.getAccount()))
                    .filteredOn(licence -> licence.getSubscriptionFormula().getId().equals(formula.getId()))
                    .singleElement().satisfies(licence -> {
                        assertThat(licence.getStatus()).isEqualTo(LicenseStatus.ACTIVE);
                        // isEqualByComparingTo ignores BigDecimal scale, so a stored 0 and 0.00
                        // both pass.
                        assertThat(licence.getPrice()).isEqualByComparingTo(BigDecimal.ZERO);
                        // With today as the start date and the 12-month duration chosen in the
                        // dialog, the end date must equal the start plus 12 months.
                        assertThat(licence.getEndDate()).isEqualTo(LocalDate.now().plusMonths(12));
                    });
        } finally {
            subscriptionFormulaService.deactivate(formula);
        }
    }
}
