package be.tallenex.vaadincommon.core.views.usermanagement.license;

import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.payment.PaymentResponse;
import be.tallenex.vaadincommon.core.payment.PaymentService;
import be.tallenex.vaadincommon.core.services.LicensePurchaseService;
import be.tallenex.vaadincommon.core.services.LicenseService;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the payment side of a license purchase prepared by
 * {@link LicensePurchaseService#preparePurchase}: when no payment is required
 * the purchase is completed on the spot; otherwise the payment provider is
 * asked for a checkout, and the prepared license is cancelled when that fails.
 */
class LicenseCheckout {

    private static final Logger logger = LoggerFactory.getLogger(LicenseCheckout.class);

    private final LicensePurchaseService purchaseService;
    private final PaymentService paymentService;
    private final LicenseService licenseService;

    LicenseCheckout(LicensePurchaseService purchaseService,
                    PaymentService paymentService,
                    LicenseService licenseService) {
        this.purchaseService = purchaseService;
        this.paymentService = paymentService;
        this.licenseService = licenseService;
    }

    /** What happened next. */
    sealed interface Outcome permits GoToCheckout, PaidWithCredit, PaymentNotCreated {}

    /** There is an amount left to pay; send the user to the provider. */
    record GoToCheckout(String checkoutUrl) implements Outcome {}

    /** No payment was required; the purchase is completed and saved. */
    record PaidWithCredit(License license) implements Outcome {}

    /** The provider could not be asked for a checkout (exception or refusal). */
    record PaymentNotCreated(String errorMessage) implements Outcome {}

    /**
     * Prepares the purchase first, then takes one of three outcomes. When creating the payment
     * fails, by exception or by refusal, the prepared license is cancelled so it does not stay
     * pending. Exceptions from preparePurchase, completePurchase or save are not caught here.
     */
    Outcome checkout(LicensePurchaseService.LicensePurchaseRequest request,
                     String description,
                     String redirectUrl) {
        LicensePurchaseService.LicensePurchaseResult prepared = purchaseService.preparePurchase(request);
        License license = prepared.getNewLicense();

        if (!prepared.requiresPayment()) {
            // nothing left to pay
            License completed = purchaseService.completePurchase(license);
            // Set before saving so that the stored license carries the payment date.
            completed.setLastPaymentDate(LocalDateTime.now());
            return new PaidWithCredit(licenseService.save(completed));
        }

        PaymentResponse response;
        try {
            response = paymentService.createPaymentForLicense(license, description, redirectUrl, null);
        } catch (RuntimeException exception) {
            // roll back the prepared license
            logger.error("Creating the payment for license {} failed", license.getId(), exception);
            // The license is cancelled before returning. The outcome carries getMessage(), which
            // may be null.
            licenseService.cancelLicense(license);
            return new PaymentNotCreated(exception.getMessage());
        }
        // A refusal is treated like the exception path: log, cancel the prepared license, report
        // the provider's message.
        if (!response.isSuccess()) {
            logger.warn("Payment provider refused the payment for license {}: {}",
                    license.getId(), response.getErrorMessage());
            licenseService.cancelLicense(license);
            return new PaymentNotCreated(response.getErrorMessage());
        }
        return new GoToCheckout(response.getCheckoutUrl());
    }
}
