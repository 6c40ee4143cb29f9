/*
 * Buys a licence the way a signed-in user does, in a browserless, secured Vaadin UI showing
 * LicenseView, as a freshly registered user. The outcome is then checked through the services,
 * through the provider that StandIns.PAYMENT exposes, and through a webhook POST sent with MockMvc
 * across the Spring Security filter chain. Setup registers the user and creates a 12-month formula
 * in the active configuration. Teardown closes the browser context and deactivates the formula.
 * Every test buys once, and the last path segment of the checkout URL the view redirects to is the
 * provider payment id that leads to the stored Payment.
 */
package be.tallenex.vaadincommon.app.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import be.tallenex.vaadincommon.app.LicensedAppTestBase;
import be.tallenex.vaadincommon.app.StandIns;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.data.Payment;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.payment.PaymentStatus;
import be.tallenex.vaadincommon.core.security.CommonUserDetailsService;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.services.PaymentManagementService;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.services.SubscriptionFormulaService;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.views.usermanagement.license.LicenseView;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.browserless.BrowserlessUserContext;
import com.vaadin.browserless.SecuredBrowserlessApplicationContext;
import com.vaadin.browserless.SpringBrowserlessApplicationContext;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;

import jakarta.servlet.Filter;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * A licence bought in the licence view goes to the payment provider's checkout (the
 * stand-in), leaving a licence pending payment with an open payment; the provider's webhook
 * activates it only once the provider reports the payment paid.
 */
class LicencePurchaseTest extends LicensedAppTestBase {

    @Autowired
    ApplicationContext spring;
    @Autowired
    WebApplicationContext web;
    /**
     * The qualifier selects the security filter chain bean, so webhook calls pass through the same
     * filters as real requests.
     */
    @Autowired
    @Qualifier("springSecurityFilterChain")
    Filter securityFilters;
    @Autowired
    UserManagementService userManagementService;
    @Autowired
    CommonUserDetailsService userDetailsService;
    @Autowired
    SubscriptionConfigurationService configurationService;
    @Autowired
    SubscriptionFormulaService formulaService;
    @Autowired
    LicenseService licenseService;
    @Autowired
    PaymentManagementService paymentManagementService;

    /**
     * Makes the buyer's email and the formula's name unique, so the view's heading lookup finds
     * only this test's formula.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);
    private Account account;
    private SubscriptionFormula formula;
    /**
     * Created for each test in buyerAndFormula and closed in close().
     */
    private SecuredBrowserlessApplicationContext<Authentication> browser;
    private BrowserlessUserContext buyer;

    @BeforeEach
    void buyerAndFormula() throws Throwable {
        String email = "buyer-" + suffix + "@example.test";
        // The licence the purchase creates must belong to this account, the one the registration
        // returns.
        account = userManagementService.registerUser(email, "Secret-" + suffix).getAccount();
        formula = formulaService.createSubscriptionFormula("Formula " + suffix, "Bought in a test", new BigDecimal("100.00"), 12);
        // The formula is attached to the active configuration and saved again; the field then
        // holds what save returned.
        formula.setSubscriptionConfiguration(configurationService.getActiveConfiguration().orElseThrow());
        formula = formulaService.save(formula);

        // signed in as the login does it: the user's details with the authorities of its one membership
        UserDetails details = userDetailsService.loadUserByUsername(email);
        browser = SpringBrowserlessApplicationContext.createSecured(spring, LicenseView.class);
        // An already authenticated token with no credentials, carrying the user's loaded
        // authorities.
        buyer = browser.newUser(UsernamePasswordAuthenticationToken.authenticated(details, null, details.getAuthorities()));
    }

    @AfterEach
    void close() {
        browser.close();
        // The formula is deactivated rather than deleted, which takes it out of the active
        // formulas other tests list.
        formulaService.deactivate(formula);
    }

    @Test
    void checkoutLeavesAPendingLicenceAndAnOpenPayment() {
        String checkoutUrl = buyInLicenceView();

        Payment payment = paymentOf(checkoutUrl);
        License licence = licenseService.getById(payment.getLicense().getId()).orElseThrow();
        // The checkout URL is the provider's API URL with "/v2" replaced by "/checkout/". For
        // example, an API URL ending in "/v2" gives a checkout URL starting at the same base
        // followed by "/checkout/".
        assertThat(checkoutUrl).startsWith(StandIns.PAYMENT.apiUrl().replace("/v2", "/checkout/"));
        assertThat(licence.getStatus()).isEqualTo(LicenseStatus.PENDING_PAYMENT);
        assertThat(licence.getAccount().getId()).isEqualTo(account.getId());
        // the duration the view preselects (12 months) is stored on the licence
        assertThat(licence.getLicenseDuration().getDurationMonths()).isEqualTo(12);
        assertThat(payment.getStatus()).isEqualTo(PaymentStatus.OPEN);
        // isEqualByComparingTo ignores BigDecimal scale, so 121.00 and 121.0 compare equal.
        assertThat(payment.getAmount()).isEqualByComparingTo(licence.getPriceInclVat());
        // The provider itself still reports the payment open, not just the stored row.
        assertThat(StandIns.PAYMENT.status(payment.getProviderPaymentId())).isEqualTo("open");
    }

    @Test
    void webhookActivatesTheLicenceOnceTheProviderReportsItPaid() throws Exception {
        Payment payment = paymentOf(buyInLicenceView());
        // The webhook body carries only the id; the paid status has to come from the provider, so
        // it is marked paid first.
        StandIns.PAYMENT.markPaid(payment.getProviderPaymentId());

        webhook(payment.getProviderPaymentId());

        Payment paid = paymentManagementService.findByProviderPaymentId(payment.getProviderPaymentId()).orElseThrow();
        assertThat(paid.getStatus()).isEqualTo(PaymentStatus.PAID);
        assertThat(paid.isProcessed()).isTrue();
        assertThat(licenseService.getById(payment.getLicense().getId()).orElseThrow().getStatus())
                .isEqualTo(LicenseStatus.ACTIVE);
    }

    @Test
    void unpaidLicenceStaysPendingAndTheViewShowsItUnpaid() throws Exception {
        Payment payment = paymentOf(buyInLicenceView());

        // Without markPaid the provider still answers "open", so the webhook must leave the
        // licence pending.
        webhook(payment.getProviderPaymentId());

        assertThat(licenseService.getById(payment.getLicense().getId()).orElseThrow().getStatus())
                .isEqualTo(LicenseStatus.PENDING_PAYMENT);
        // A new window, opened after the webhook, shows the stored state; try-with-resources
        // closes it.
        try (BrowserlessUIContext ui = buyer.newWindow()) {
            ui.navigate(LicenseView.class);
            // The texts are looked up with the same keys, with the English text as default, so the
            // match does not depend on which translation is loaded.
            assertThat(ui.find(Span.class).withText(Translations.translate("license.status.pending-payment", "Awaiting payment")).exists()).isTrue();
            assertThat(ui.find(Span.class).withText(PaymentStatus.OPEN.toString()).exists()).isTrue();
            assertThat(ui.find(Button.class).withText(Translations.translate("license.complete-payment", "Complete Payment")).exists()).isTrue();
        }
    }

    /** Purchase, as a user does it: the formula's purchase button, then confirm; answers where the browser is sent. */
    private String buyInLicenceView() {
        try (BrowserlessUIContext ui = buyer.newWindow()) {
            ui.navigate(LicenseView.class);
            // The formula's card is found through its heading, and the button is searched only
            // inside the heading's parent, because every listed formula has its own purchase
            // button. single() fails on zero or several matches.
            H3 name = ui.find(H3.class).withText(formula.getName()).single();
            ui.test(ui.find(Button.class).from(name.getParent().orElseThrow())
                    .withText(Translations.translate("license.purchase", "Purchase")).single()).click();
            ui.test(ui.find(Button.class)
                    .withText(Translations.translate("license.confirm-purchase", "Confirm Purchase")).single()).click();
            // The URL the UI sent the browser to outside the application, here the provider's
            // checkout page.
            return ui.getExternalNavigationURL();
        }
    }

    private Payment paymentOf(String checkoutUrl) {
        // Takes the text after the last slash; for example ".../checkout/tr_abc" gives "tr_abc".
        String id = checkoutUrl.substring(checkoutUrl.lastIndexOf('/') + 1);
        return paymentManagementService.findByProviderPaymentId(id).orElseThrow();
    }

    private void webhook(String paymentId) throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(web).addFilters(securityFilters).build();
        // Posts the form body "id=<payment id>" with no login and expects 200.
        mvc.perform(post("/api/payment/webhook/mollie")
                        .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                        .content("id=" + paymentId))
                .andExpect(status().isOk());
    }
}
