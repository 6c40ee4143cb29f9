/*
 * Connects license purchases and other payment actions to the application's payment database
 * (PaymentManagementService) and a set of injected PaymentProvider implementations. Creating,
 * querying and cancelling payments use the default provider, while webhook and status syncs use
 * the provider name stored on the Payment record. For a license purchase it computes VAT first,
 * writes the VAT fields onto the license, asks the provider for a checkout, and saves a Payment
 * record only when the provider reports success. Null or empty redirect and webhook URLs fall back
 * to the configured defaults, which are empty strings when unset.
 */
package be.tallenex.vaadincommon.core.payment;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.Payment;
import be.tallenex.vaadincommon.core.services.PaymentManagementService;
import be.tallenex.vaadincommon.core.vat.VatCalculationResult;
import be.tallenex.vaadincommon.core.vat.VatService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PaymentService {

    private static final Logger logger = LoggerFactory.getLogger(PaymentService.class);

    /**
     * Spring fills this with every PaymentProvider bean; the list order decides which enabled
     * provider the fallback in getDefaultPaymentProvider returns.
     */
    private final List<PaymentProvider> paymentProviders;
    private final PaymentManagementService paymentManagementService;
    private final VatService vatService;

    /**
     * Compared with getProviderName() using case-sensitive equals; it is "Mollie" when the
     * property is absent.
     */
    @Value("${payment.default.provider:Mollie}")
    private String defaultProviderName;

    /**
     * Empty string when the property is unset, so a caller's missing URL can still end up empty
     * after the fallback.
     */
    @Value("${payment.redirect.url:}")
    private String defaultRedirectUrl;

    @Value("${payment.webhook.url:}")
    private String defaultWebhookUrl;

    public PaymentService(List<PaymentProvider> paymentProviders,
                         PaymentManagementService paymentManagementService,
                         VatService vatService) {
        this.paymentProviders = paymentProviders;
        this.paymentManagementService = paymentManagementService;
        this.vatService = vatService;
    }

    /**
     * Creates a payment record for a license purchase with VAT calculation and returns the checkout URL
     */
    @Transactional
    public PaymentResponse createPaymentForLicense(License license, String description) {
        // Calls the four-argument overload with the configured default URLs. Being an internal
        // call, it runs inside this method's transaction.
        return createPaymentForLicense(license, description, defaultRedirectUrl, defaultWebhookUrl);
    }

    /**
     * Creates a payment record for a license purchase with VAT calculation and returns the checkout URL
     * Uses provided redirect and webhook URLs
     */
    @Transactional
    public PaymentResponse createPaymentForLicense(License license, String description,
                                                  String redirectUrl, String webhookUrl) {
        // The account is what the VAT service uses to decide rate and country.
        Account account = license.getAccount();

        // Determine base amount (ex-VAT) - Preference: pricePaid > priceExVat > price
        java.math.BigDecimal baseAmountExVat;
        // Ex-VAT base chosen by precedence. Example: pricePaid null, priceExVat 100, price 120
        // gives a base of 100; if pricePaid were 90 it would win.
        if (license.getPricePaid() != null) {
            baseAmountExVat = license.getPricePaid();
        } else if (license.getPriceExVat() != null) {
            baseAmountExVat = license.getPriceExVat();
        } else {
            baseAmountExVat = license.getPrice();
        }

        // Calculate VAT for the account
        VatCalculationResult vatCalc = vatService.calculateVat(account, baseAmountExVat);

        // Store VAT information on the license
        if (license.getPriceExVat() == null) {
            // Fills priceExVat from the list price only when it is missing, whichever field
            // supplied the VAT base above.
            license.setPriceExVat(license.getPrice());
        }
        // These fields are written before the provider lookup, so the license object carries them
        // even on the "no provider" and failed-provider return paths.
        license.setVatRate(vatCalc.getVatRate());
        license.setVatAmount(vatCalc.getVatAmount());
        license.setPriceInclVat(vatCalc.getPriceInclVat());
        license.setVatCountry(vatCalc.getVatCountry());
        license.setVatReason(vatCalc.getVatReason());

        // Use VAT-inclusive amount for payment
        java.math.BigDecimal amountToCharge = vatCalc.getPriceInclVat();

        // Looked up after the VAT step, so VAT is computed even when the method then fails for
        // lack of a provider.
        PaymentProvider provider = getDefaultPaymentProvider();
        if (provider == null) {
            logger.error("No payment provider available");
            return PaymentResponse.builder()
                    .success(false)
                    .errorMessage("No payment provider available")
                    .build();
        }

        // Use provided URLs or fallback to default
        String effectiveRedirectUrl = (redirectUrl != null && !redirectUrl.isEmpty()) ? redirectUrl : defaultRedirectUrl;
        String effectiveWebhookUrl = (webhookUrl != null && !webhookUrl.isEmpty()) ? webhookUrl : defaultWebhookUrl;

        logger.info("Creating payment for license {} with VAT-inclusive amount €{} (ex-VAT: €{}, VAT: €{})",
                license.getId(), amountToCharge, baseAmountExVat, vatCalc.getVatAmount());

        // Create payment with the payment provider
        PaymentResponse response = provider.createPayment(
                license,
                description,
                effectiveRedirectUrl,
                effectiveWebhookUrl
        );

        // If successful, create payment record in database
        if (response.isSuccess()) {
            // Runs only on provider success. The record combines the provider's ID, currency,
            // checkout URL, expiry and metadata with the locally computed VAT-inclusive amount and
            // the effective URLs.
            Payment payment = paymentManagementService.createLicensePayment(
                    license,
                    provider.getProviderName(),
                    response.getPaymentId(),
                    amountToCharge, // Use VAT-inclusive amount
                    response.getCurrency(),
                    response.getDescription(),
                    response.getCheckoutUrl(),
                    effectiveRedirectUrl,
                    effectiveWebhookUrl,
                    response.getExpiresAt(),
                    response.getMetadata()
            );

            logger.info("Created payment record {} for license {} with VAT details", payment.getId(), license.getId());
        }

        // The same response is returned whether or not a record was saved; callers read its
        // success flag and checkout URL.
        return response;
    }

    /**
     * Creates a payment with the default provider (no database record)
     */
    @Transactional
    public PaymentResponse createPayment(BigDecimal amount, String currency,
                                        String description, Map<String, String> metadata) {
        // Calls the full overload with the configured default URLs.
        return createPayment(amount, currency, description, defaultRedirectUrl, defaultWebhookUrl, metadata);
    }

    /**
     * Creates a payment with the default provider (no database record)
     */
    @Transactional
    public PaymentResponse createPayment(BigDecimal amount, String currency,
                                        String description, String redirectUrl,
                                        String webhookUrl, Map<String, String> metadata) {
        // No database record is written on this path; the provider's response is passed straight
        // back.
        PaymentProvider provider = getDefaultPaymentProvider();
        if (provider == null) {
            logger.error("No payment provider available");
            return PaymentResponse.builder()
                    .success(false)
                    .errorMessage("No payment provider available")
                    .build();
        }
        return provider.createPayment(amount, currency, description, redirectUrl, webhookUrl, metadata);
    }

    /**
     * Gets the payment status directly from the provider (no sync)
     */
    @Transactional(readOnly = true)
    public PaymentStatus getPaymentStatus(String paymentId) {
        // Uses the default provider, not the provider stored for this payment, and returns UNKNOWN
        // when no provider is enabled.
        PaymentProvider provider = getDefaultPaymentProvider();
        if (provider == null) {
            logger.error("No payment provider available");
            return PaymentStatus.UNKNOWN;
        }
        return provider.getPaymentStatus(paymentId);
    }

    /**
     * Cancels a payment
     */
    @Transactional
    public boolean cancelPayment(String paymentId) {
        // Returns false without contacting anything when no provider is enabled.
        PaymentProvider provider = getDefaultPaymentProvider();
        if (provider == null) {
            logger.error("No payment provider available");
            return false;
        }
        return provider.cancelPayment(paymentId);
    }

    /**
     * Handles a payment webhook callback and synchronizes payment status to database
     */
    @Transactional
    public boolean handlePaymentCallback(String providerPaymentId) {
        // The steps run in order: look up the record, note the callback, fetch the provider
        // status, then write it. The status is written even when it is unchanged.
        logger.info("Handling payment callback for payment {}", providerPaymentId);

        // Any exception from the lookup, recording or update becomes a false return instead of
        // propagating to the controller.
        try {
            // Find payment in database
            Optional<Payment> paymentOpt = paymentManagementService.findByProviderPaymentId(providerPaymentId);
            // An unknown provider payment ID yields false; the webhook controller still answers
            // 200 in that case.
            if (paymentOpt.isEmpty()) {
                logger.error("Payment not found: {}", providerPaymentId);
                return false;
            }

            Payment payment = paymentOpt.get();

            // Record webhook callback
            paymentManagementService.recordWebhookCallback(payment);

            // Get current status from provider
            PaymentStatus status = syncPaymentStatusFromProvider(payment);

            // Update payment status in database
            paymentManagementService.updatePaymentStatus(payment, status);

            logger.info("Successfully handled payment callback for payment {}", providerPaymentId);
            return true;

        } catch (Exception e) {
            logger.error("Error handling payment callback for payment {}", providerPaymentId, e);
            return false;
        }
    }

    /**
     * Syncs payment status from provider by checking provider directly
     */
    private PaymentStatus syncPaymentStatusFromProvider(Payment payment) {
        // On a missing provider or an exception it returns the stored status, so the caller writes
        // back the same value rather than UNKNOWN.
        try {
            PaymentProvider provider = getProviderByName(payment.getProvider());
            if (provider == null) {
                logger.error("Payment provider not found: {}", payment.getProvider());
                return payment.getStatus(); // Keep current status
            }

            // Get status from provider
            PaymentStatus providerStatus = provider.getPaymentStatus(payment.getProviderPaymentId());

            logger.info("Synced status from provider for payment {}: {}", payment.getProviderPaymentId(), providerStatus);

            return providerStatus;

        } catch (Exception e) {
            logger.error("Error syncing status from provider for payment {}", payment.getProviderPaymentId(), e);
            return payment.getStatus(); // Keep current status
        }
    }

    /**
     * Syncs payment status from provider and updates database
     */
    @Transactional
    public PaymentStatus syncPaymentStatus(String providerPaymentId) {
        // Unlike handlePaymentCallback, this writes only when the status changed. It returns
        // UNKNOWN for a missing record or an exception, and the stored status when the provider is
        // gone.
        try {
            // Find payment in database
            Optional<Payment> paymentOpt = paymentManagementService.findByProviderPaymentId(providerPaymentId);
            if (paymentOpt.isEmpty()) {
                logger.error("Payment not found: {}", providerPaymentId);
                return PaymentStatus.UNKNOWN;
            }

            Payment payment = paymentOpt.get();

            // Get provider
            PaymentProvider provider = getProviderByName(payment.getProvider());
            if (provider == null) {
                logger.error("Payment provider not found: {}", payment.getProvider());
                return payment.getStatus();
            }

            // Get status from provider
            PaymentStatus providerStatus = provider.getPaymentStatus(providerPaymentId);

            // Update if different
            if (providerStatus != payment.getStatus()) {
                // Example: stored OPEN and provider PAID triggers an update and returns PAID,
                // while stored PAID and provider PAID skips the write.
                paymentManagementService.updatePaymentStatus(payment, providerStatus);
                logger.info("Synced payment {} status from {} to {}", providerPaymentId, payment.getStatus(), providerStatus);
            }

            return providerStatus;

        } catch (Exception e) {
            logger.error("Error syncing payment status for {}", providerPaymentId, e);
            return PaymentStatus.UNKNOWN;
        }
    }

    /**
     * Makes two passes: first an enabled provider named exactly defaultProviderName, then any
     * enabled provider in list order. Example: [Mollie disabled, B enabled] returns B. It returns
     * null for an empty list or when none is enabled.
     */
    private PaymentProvider getDefaultPaymentProvider() {
        // First try to find provider by default name
        for (PaymentProvider provider : paymentProviders) {
            if (provider.getProviderName().equals(defaultProviderName) && provider.isEnabled()) {
                return provider;
            }
        }

        // Fallback to first enabled provider
        for (PaymentProvider provider : paymentProviders) {
            if (provider.isEnabled()) {
                return provider;
            }
        }

        return null;
    }

    /**
     * Matches the name exactly and ignores isEnabled, so payments of a provider that is now
     * disabled can still be synced. A null name matches nothing and gives null.
     */
    private PaymentProvider getProviderByName(String providerName) {
        for (PaymentProvider provider : paymentProviders) {
            if (provider.getProviderName().equals(providerName)) {
                return provider;
            }
        }
        return null;
    }
}
