/*
 * Stores payments made through external payment providers and carries each status change through
 * to the license it pays for. A payment is created OPEN, and later changes go through
 * updatePaymentStatus. That method saves the change, then completes the purchase when a payment
 * becomes PAID, cancels a reserved license when it fails, and publishes change events. Two
 * scheduled jobs act as fallbacks: one asks the provider about overdue payments, and one retries
 * PAID payments whose processing did not finish. The processed flag on a payment keeps the webhook
 * path and the retry job from running the same processing twice.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.data.Payment;
import be.tallenex.vaadincommon.core.data.PaymentRepository;
import be.tallenex.vaadincommon.core.email.EmailService;
import be.tallenex.vaadincommon.core.event.LicenseChangeEventPublisher;
import be.tallenex.vaadincommon.core.event.PaymentStatusChangedEvent;
import be.tallenex.vaadincommon.core.payment.PaymentProvider;
import be.tallenex.vaadincommon.core.payment.PaymentStatus;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Central service for payment management.
 * Handles payment creation, status updates and webhook callbacks.
 */
@Service
public class PaymentManagementService extends AbstractService<Payment, PaymentRepository> {
    private static final Logger logger = LoggerFactory.getLogger(PaymentManagementService.class);

    /**
     * Statuses that end a payment without money arriving. Reaching one of them from another status
     * can cancel a license that is still pending payment.
     */
    private static final Set<PaymentStatus> FAILED =
            EnumSet.of(PaymentStatus.FAILED, PaymentStatus.EXPIRED, PaymentStatus.CANCELLED);

    /**
     * Statuses of a payment that may still end up paid. Another payment of the license in one of
     * these blocks cancelling it. UNKNOWN is in neither set, so such a payment does not block
     * cancellation.
     */
    private static final Set<PaymentStatus> LIVE =
            EnumSet.of(PaymentStatus.OPEN, PaymentStatus.PENDING, PaymentStatus.PAID);

    private final ObjectMapper objectMapper;
    private final LicenseService licenseService;
    private final ApplicationEventPublisher eventPublisher;
    private final LicenseChangeEventPublisher licenseChangeEventPublisher;
    private final LicensePurchaseService licensePurchaseService;
    /**
     * Searched by provider name when an overdue payment's status has to be fetched from its
     * provider.
     */
    private final List<PaymentProvider> paymentProviders;
    private final EmailService emailService;

    public PaymentManagementService(
            PaymentRepository repository,
            ObjectMapper objectMapper,
            LicenseService licenseService,
            ApplicationEventPublisher eventPublisher,
            LicenseChangeEventPublisher licenseChangeEventPublisher,
            LicensePurchaseService licensePurchaseService,
            java.util.List<PaymentProvider> paymentProviders,
            EmailService emailService) {
        super(repository);
        this.objectMapper = objectMapper;
        this.licenseService = licenseService;
        this.eventPublisher = eventPublisher;
        this.licenseChangeEventPublisher = licenseChangeEventPublisher;
        this.licensePurchaseService = licensePurchaseService;
        this.paymentProviders = paymentProviders;
        this.emailService = emailService;
    }

    /**
     * Builds and saves a new payment that always starts OPEN. Metadata is stored as a JSON string
     * only when it is non-null and non-empty. If it cannot be serialized, the error is logged and
     * the payment is still saved, without metadata.
     */
    @Transactional
    public Payment createPayment(Account account, String provider, String providerPaymentId,
                                 BigDecimal amount, String currency, String description,
                                 String checkoutUrl, String redirectUrl, String webhookUrl,
                                 LocalDateTime expiresAt, Map<String, String> metadata) {

        Payment payment = new Payment();
        payment.setAccount(account);
        payment.setProvider(provider);
        payment.setProviderPaymentId(providerPaymentId);
        payment.setAmount(amount);
        payment.setCurrency(currency);
        payment.setDescription(description);
        payment.setCheckoutUrl(checkoutUrl);
        payment.setRedirectUrl(redirectUrl);
        payment.setWebhookUrl(webhookUrl);
        payment.setExpiresAt(expiresAt);
        payment.setStatus(PaymentStatus.OPEN);

        if (metadata != null && !metadata.isEmpty()) {
            try {
                payment.setMetadata(objectMapper.writeValueAsString(metadata));
            } catch (JacksonException e) {
                logger.error("Error serializing payment metadata", e);
            }
        }

        return repository.save(payment);
    }

    /**
     * Reuses createPayment, which already saves the payment once, then links the license and saves
     * again. The payment type LICENSE is the marker processSuccessfulPayment checks to decide
     * whether the payment should activate or renew a license.
     */
    @Transactional
    public Payment createLicensePayment(License license, String provider, String providerPaymentId,
                                        java.math.BigDecimal amount, String currency, String description,
                                        String checkoutUrl, String redirectUrl, String webhookUrl,
                                        LocalDateTime expiresAt, Map<String, String> metadata) {

        Payment payment = createPayment(license.getAccount(), provider, providerPaymentId,
                amount, currency, description, checkoutUrl, redirectUrl, webhookUrl,
                expiresAt, metadata);

        // Saved with the payment, so the VAT figures PaymentService set on it are stored too.
        payment.setLicense(licenseService.save(license));
        payment.setPaymentType("LICENSE");
        // The license id is stored as text, so the payment can point back to its entity without
        // knowing the entity's type.
        payment.setEntityReference(license.getId().toString());

        return repository.save(payment);
    }

    @Transactional(readOnly = true)
    public Optional<Payment> findByProviderPaymentId(String providerPaymentId) {
        return repository.findByProviderPaymentId(providerPaymentId);
    }

    @Transactional
    public Payment updatePaymentStatus(Payment payment, PaymentStatus newStatus) {
        // Passing a null error message leaves any error message already on the payment as it was.
        return updatePaymentStatus(payment, newStatus, null);
    }

    @Transactional
    public Payment updatePaymentStatus(Payment payment, PaymentStatus newStatus, String errorMessage) {
        // The old status has to be read before updateStatus changes it. Change detection and the
        // published event both depend on it.
        PaymentStatus oldStatus = payment.getStatus();
        payment.updateStatus(newStatus);

        // A null message never clears an earlier one; it only skips the overwrite.
        if (errorMessage != null) {
            payment.setErrorMessage(errorMessage);
        }

        // Saved before any side effects, so that processing, cancellation and listeners all work
        // with the stored payment.
        Payment savedPayment = repository.save(payment);

        logger.info("Payment {} status changed from {} to {}",
                payment.getProviderPaymentId(), oldStatus, newStatus);

        // Handle successful payment
        if (newStatus == PaymentStatus.PAID && !payment.isProcessed()) {
            // The processed check is repeated inside processSuccessfulPayment. This one only
            // avoids the call when a PAID update arrives again for a payment already handled.
            processSuccessfulPayment(savedPayment);
        }

        // A failed, expired or cancelled payment ends the purchase, so the license
        // that was reserved for it may have to be cancelled.
        if (oldStatus != newStatus && FAILED.contains(newStatus)) {
            // PAID is not in FAILED, so in one call either processing or cancellation can run,
            // never both. Repeating the same failed status does nothing here, because the status
            // must change.
            cancelPendingLicense(savedPayment);
        }

        // Publish PaymentStatusChangedEvent for listeners
        if (oldStatus != newStatus) {
            // A failure while publishing is logged and swallowed. The status change, which is
            // already saved, is therefore not undone by a listener error.
            try {
                PaymentStatusChangedEvent event = new PaymentStatusChangedEvent(this, savedPayment, oldStatus, newStatus);
                eventPublisher.publishEvent(event);

                License license = savedPayment.getLicense();
                if (license != null) {
                    // Sent for any status change of a payment that has a license, not only a
                    // change to PAID.
                    licenseChangeEventPublisher.licenseChanged(license.getAccount().getId(), "PURCHASE");
                }

                logger.debug("Published PaymentStatusChangedEvent for payment {}", savedPayment.getProviderPaymentId());
            } catch (Exception e) {
                logger.error("Error publishing PaymentStatusChangedEvent", e);
            }
        }

        return savedPayment;
    }

    @Transactional
    public void processSuccessfulPayment(Payment payment) {
        // Guard for repeated calls from webhooks and the 15-minute retry job. Once a payment is
        // marked processed, the license work is never done again for it.
        if (payment.isProcessed()) {
            logger.warn("Payment {} already processed", payment.getProviderPaymentId());
            return;
        }

        try {
            // Process based on payment type
            if ("LICENSE".equals(payment.getPaymentType()) && payment.getLicense() != null) {
                // Payments that are not LICENSE type, or that have no license, skip straight to
                // being marked processed.
                License license = payment.getLicense();

                if (license.getStatus() == LicenseStatus.CANCELLED) {
                    // The pending license was already cancelled. It is not renewed
                    // automatically; the operator has to decide between refunding
                    // the payment and reactivating the license by hand.
                    logger.error("Payment {} is paid, but license {} is cancelled: "
                                    + "refund the payment or reactivate the license by hand",
                            payment.getProviderPaymentId(), license.getId());
                    // The payment is still marked processed below, so the operator is alerted once
                    // rather than on every retry.
                    alertPaidForCancelledLicense(payment, license);
                } else {
                    // Complete the purchase of a license still pending payment
                    if (license.getStatus() == LicenseStatus.PENDING_PAYMENT) {
                        // The returned license replaces the local one, so the status checks below
                        // see the status after the purchase was completed.
                        license = licensePurchaseService.completePurchase(license);
                        logger.info("License {} activated after successful payment", license.getId());
                    }

                    // Update payment information in license
                    licenseService.updatePaymentInformation(license, payment.getProviderPaymentId());

                    // If license was expired or trial, renew it
                    if (license.getStatus() == LicenseStatus.TRIAL || license.getStatus() == LicenseStatus.EXPIRED) {
                        // A license that completePurchase has just activated is not renewed again,
                        // unless completePurchase left it TRIAL or EXPIRED.
                        licenseService.renewLicense(license);
                        logger.info("License {} activated/renewed after successful payment", license.getId());
                    }
                }
            }

            // Mark payment as processed
            payment.setProcessed(true);
            // Reached only if all license steps succeeded. If one throws, processed stays false
            // and the payment is still unprocessed for a later call, such as
            // processUnprocessedPayments.
            repository.save(payment);

            logger.info("Successfully processed payment {}", payment.getProviderPaymentId());

        } catch (Exception e) {
            logger.error("Error processing successful payment {}", payment.getProviderPaymentId(), e);
            // Don't rethrow - we don't want to lose the payment status update
        }
    }

    /**
     * Tells the operator about a payment that arrived for a license that had
     * already been cancelled. A delivery failure is logged rather than allowed
     * to undo the processing.
     */
    private void alertPaidForCancelledLicense(Payment payment, License license) {
        // The e-mail is in Dutch and gives the payment id, amount, currency, account id and
        // license id, so the operator can refund the payment or reactivate the license without
        // looking anything up.
        try {
            emailService.sendAdminMessage("Betaling ontvangen voor geannuleerde licentie",
                    "Betaling " + payment.getProviderPaymentId() + " ("
                            + payment.getAmount() + " " + payment.getCurrency()
                            + ") van account " + license.getAccount().getId()
                            + " is betaald, maar licentie " + license.getId()
                            + " was al geannuleerd omdat de betaling eerder mislukt of verlopen leek. "
                            + "De licentie wordt niet vanzelf actief: betaal het bedrag terug "
                            + "of activeer de licentie met de hand.");
        } catch (Exception e) {
            logger.error("Could not mail the system administrator about payment {}",
                    payment.getProviderPaymentId(), e);
        }
    }

    /**
     * Cancels a license that is still pending payment once its payment has
     * failed, expired or been cancelled.
     * <p>
     * The license is only cancelled when no other payment for it is still
     * open, pending or paid.
     */
    private void cancelPendingLicense(Payment payment) {
        License license = payment.getLicense();
        // Only a license in PENDING_PAYMENT is cancelled. An active, trial or already cancelled
        // license is never touched by a failing payment.
        if (license == null || license.getStatus() != LicenseStatus.PENDING_PAYMENT) {
            return;
        }
        // Example: a license has payment A, which just EXPIRED, and payment B, which is still
        // OPEN. B is live, so the license stays pending. If B were FAILED as well, nothing would
        // block cancellation. Payment A itself is excluded by comparing ids.
        boolean anotherPaymentMayPay =
                repository.findByLicenseOrderByCreatedAtDesc(license).stream()
                        .filter(other -> !other.getId().equals(payment.getId()))
                        .anyMatch(other -> LIVE.contains(other.getStatus()));
        if (anotherPaymentMayPay) {
            return;
        }

        licenseService.cancelLicense(license);
        logger.info("License {} cancelled: its payment {} ended {}",
                license.getId(), payment.getProviderPaymentId(), payment.getStatus());
    }

    @Transactional
    public Payment recordWebhookCallback(Payment payment) {
        // The entity records the callback itself; this method only saves the result.
        payment.recordWebhookCallback();
        return repository.save(payment);
    }

    @Transactional(readOnly = true)
    public List<Payment> getPaymentsByAccount(Account account) {
        return repository.findByAccountOrderByCreatedAtDesc(account);
    }

    @Transactional(readOnly = true)
    public List<Payment> getPaymentsByLicense(License license) {
        return repository.findByLicenseOrderByCreatedAtDesc(license);
    }

    @Transactional(readOnly = true)
    public Optional<Payment> getLatestPaymentsByLicense(License license) {
        // The repository returns the newest payment first, so findFirst gives the latest one. The
        // result is empty when the license has no payments.
        return repository.findByLicenseOrderByCreatedAtDesc(license).stream().findFirst();
    }

    @Transactional(readOnly = true)
    public List<Payment> getSuccessfulPaymentsByAccount(Account account) {
        return repository.findSuccessfulPaymentsByAccount(account);
    }

    /**
     * Bring overdue payments in line with what their provider says.
     * <p>
     * An overdue payment is not forced to {@code EXPIRED}; the provider is asked
     * for its status, and the payment is only updated when the provider reports
     * a known status that differs from the stored one.
     */
    @Scheduled(cron = "0 0 * * * ?") // Run every hour
    @Transactional
    public void expireOldPayments() {
        LocalDateTime now = LocalDateTime.now();
        // The overdue payments are those the repository query returns for the current time. Each
        // one is checked separately.
        List<Payment> expiredPayments = repository.findExpiredOpenPayments(now);

        int ended = 0;
        for (Payment payment : expiredPayments) {
            // Null means the provider is unknown or could not be reached. Both cases are treated
            // as having no new information.
            PaymentStatus atProvider = statusAtProvider(payment);
            if (atProvider == null || atProvider == PaymentStatus.UNKNOWN
                    || atProvider == payment.getStatus()) {
                // Nothing new is known; the next run or the next webhook may
                // bring an answer.
                logger.info("Payment {} is overdue but {} at its provider: left as it is",
                        payment.getProviderPaymentId(), atProvider == null ? "unknown" : atProvider);
                continue;
            }

            logger.info("Overdue payment {} is {} at its provider",
                    payment.getProviderPaymentId(), atProvider);
            // This goes through the normal update path, so a payment the provider reports as PAID
            // is processed here, and a FAILED, EXPIRED or CANCELLED one can cancel its pending
            // license.
            updatePaymentStatus(payment, atProvider);
            // Counts only payments whose status was changed, not every overdue payment that was
            // checked.
            ended++;
        }

        if (ended > 0) {
            logger.info("Updated {} overdue payments from their provider", ended);
        }
    }

    private PaymentStatus statusAtProvider(Payment payment) {
        // The first provider whose name equals the payment's provider string is used.
        PaymentProvider provider = paymentProviders.stream()
                .filter(candidate -> candidate.getProviderName().equals(payment.getProvider()))
                .findFirst()
                .orElse(null);
        if (provider == null) {
            logger.error("Payment provider {} of payment {} not found",
                    payment.getProvider(), payment.getProviderPaymentId());
            return null;
        }
        try {
            // An exception from the provider is logged as a warning and turned into null, so one
            // unreachable provider does not stop the hourly loop.
            return provider.getPaymentStatus(payment.getProviderPaymentId());
        } catch (Exception e) {
            logger.warn("Could not ask {} for the status of payment {}",
                    payment.getProvider(), payment.getProviderPaymentId(), e);
            return null;
        }
    }

    /**
     * Process payments that were marked as paid but not processed.
     */
    @Scheduled(cron = "0 */15 * * * ?") // Run every 15 minutes
    @Transactional
    public void processUnprocessedPayments() {
        // Picks up payments where processing threw an exception or did not run after a PAID
        // update.
        List<Payment> unprocessedPayments = repository.findUnprocessedSuccessfulPayments();

        for (Payment payment : unprocessedPayments) {
            logger.info("Processing unprocessed payment {}", payment.getProviderPaymentId());
            // processSuccessfulPayment catches its own exceptions, so one failing payment does not
            // stop the others in this run.
            processSuccessfulPayment(payment);
        }

        if (!unprocessedPayments.isEmpty()) {
            // The count is the number of payments attempted, including any whose processing failed
            // again.
            logger.info("Processed {} unprocessed payments", unprocessedPayments.size());
        }
    }

    public Map<String, String> parseMetadata(String metadataJson) {
        // A null or empty string gives an empty immutable map. A parse error is logged and also
        // gives an empty map, so callers never receive null.
        if (metadataJson == null || metadataJson.isEmpty()) {
            return Map.of();
        }
        try {
            return objectMapper.readValue(metadataJson, Map.class);
        } catch (JacksonException e) {
            logger.error("Error parsing payment metadata", e);
            return Map.of();
        }
    }
}
