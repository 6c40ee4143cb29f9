package be.tallenex.vaadincommon.core.data;

import be.tallenex.vaadincommon.core.payment.PaymentStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Generic payment entity that can be associated with any type of transaction.
 * Supports multiple payment providers (MollieBridge, Stripe, etc.) through provider abstraction.
 * Tracks payment status, amount, and links to account and license.
 */
@Entity
@Table(name = "payment")
public class Payment extends AbstractEntity {

    /**
     * Every payment belongs to an account. Both the association and the account_id column are
     * mandatory.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "account_id", nullable = false)
    private Account account;

    /**
     * Optional link; payments not tied to a license keep it null.
     */
    @ManyToOne
    @JoinColumn(name = "license_id")
    private License license;

    /**
     * Payment provider identifier (e.g., "mollie", "stripe", "paypal")
     */
    @Column(nullable = false, length = 50)
    private String provider;

    /**
     * Provider-specific payment ID (e.g., Mollie payment ID, Stripe payment intent ID)
     */
    @Column(nullable = false, unique = true, length = 255)
    private String providerPaymentId;

    /**
     * Current payment status
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 50)
    private PaymentStatus status = PaymentStatus.OPEN;

    /**
     * Payment amount
     */
    @Column(nullable = false, precision = 10, scale = 2)
    private BigDecimal amount;

    /**
     * Currency code (e.g., "EUR", "USD", "GBP")
     */
    @Column(nullable = false, length = 3)
    private String currency;

    /**
     * Payment description shown to user
     */
    @Column(length = 500)
    private String description;

    /**
     * URL where user should be redirected to complete payment
     */
    @Column(length = 1000)
    private String checkoutUrl;

    /**
     * URL where user is redirected after payment completion
     */
    @Column(length = 1000)
    private String redirectUrl;

    /**
     * Webhook URL for payment status notifications
     */
    @Column(length = 1000)
    private String webhookUrl;

    /**
     * Date when payment was created
     */
    @Column(nullable = false)
    private LocalDateTime createdAt;

    /**
     * Date when payment status was last updated
     */
    private LocalDateTime updatedAt;

    /**
     * Date when payment was successfully paid
     */
    private LocalDateTime paidAt;

    /**
     * Date when payment expires (if not paid)
     */
    private LocalDateTime expiresAt;

    /**
     * Date when payment was cancelled
     */
    private LocalDateTime cancelledAt;

    /**
     * Additional metadata as JSON string
     */
    @Column(length = 2000)
    private String metadata;

    /**
     * Error message if payment failed
     */
    @Column(length = 1000)
    private String errorMessage;

    /**
     * Type of payment (e.g., "subscription", "invoice", "credit_purchase", "app_purchase")
     */
    @Column(length = 50)
    private String paymentType;

    /**
     * Reference to the entity this payment is for (e.g., invoice ID, subscription ID)
     */
    @Column(length = 255)
    private String entityReference;

    /**
     * Flag to indicate if payment has been processed/completed
     */
    private boolean processed = false;

    /**
     * Number of webhook calls received
     */
    private int webhookCallbackCount = 0;

    /**
     * Date of last webhook call
     */
    private LocalDateTime lastWebhookCallbackAt;

    /**
     * createdAt comes from the JVM's default-zone clock. When JPA loads a row it also calls this
     * constructor, then overwrites createdAt with the stored value.
     */
    public Payment() {
        this.createdAt = LocalDateTime.now();
    }

    /**
     * Checks if payment is in a final state (paid, cancelled, failed, expired, refunded)
     */
    public boolean isFinalState() {
        // Only these five statuses are final; OPEN and PENDING are not.
        return status == PaymentStatus.PAID ||
                status == PaymentStatus.CANCELLED ||
                status == PaymentStatus.FAILED ||
                status == PaymentStatus.EXPIRED ||
                status == PaymentStatus.REFUNDED;
    }

    /**
     * Checks if payment was successful
     */
    public boolean isSuccessful() {
        return status == PaymentStatus.PAID;
    }

    /**
     * Checks if payment is still open and awaiting user action
     */
    public boolean isOpen() {
        // For the statuses listed here and in isFinalState, open and final never overlap.
        return status == PaymentStatus.OPEN || status == PaymentStatus.PENDING;
    }

    /**
     * Updates the payment status and appropriate timestamps
     */
    public void updateStatus(PaymentStatus newStatus) {
        // Status is assigned before the switch, so a null newStatus is stored and the switch then
        // throws NullPointerException. updatedAt moves on every call, even when the status is
        // unchanged.
        this.status = newStatus;
        this.updatedAt = LocalDateTime.now();

        // Set appropriate timestamps
        switch (newStatus) {
            // Repeating PAID moves paidAt to the latest call.
            case PAID:
                this.paidAt = LocalDateTime.now();
                break;
            // CANCELLED always overwrites cancelledAt.
            case CANCELLED:
                this.cancelledAt = LocalDateTime.now();
                break;
            // FAILED and EXPIRED set cancelledAt only when it is unset, which keeps an earlier
            // cancellation time.
            case FAILED:
            case EXPIRED:
                if (this.cancelledAt == null) {
                    this.cancelledAt = LocalDateTime.now();
                }
                break;
            // Other statuses, including a return to OPEN, leave paidAt and cancelledAt as they
            // were.
            default:
                break;
        }
    }

    /**
     * Records a webhook callback
     */
    public void recordWebhookCallback() {
        // The counter and timestamp change in memory only; they are stored when the entity is
        // saved.
        this.webhookCallbackCount++;
        this.lastWebhookCallbackAt = LocalDateTime.now();
    }

    // Getters
    public Account getAccount() { return account; }
    public License getLicense() { return license; }
    public String getProvider() { return provider; }
    public String getProviderPaymentId() { return providerPaymentId; }
    public PaymentStatus getStatus() { return status; }
    public BigDecimal getAmount() { return amount; }
    public String getCurrency() { return currency; }
    public String getDescription() { return description; }
    public String getCheckoutUrl() { return checkoutUrl; }
    public String getRedirectUrl() { return redirectUrl; }
    public String getWebhookUrl() { return webhookUrl; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }
    public LocalDateTime getPaidAt() { return paidAt; }
    public LocalDateTime getExpiresAt() { return expiresAt; }
    public LocalDateTime getCancelledAt() { return cancelledAt; }
    public String getMetadata() { return metadata; }
    public String getErrorMessage() { return errorMessage; }
    public String getPaymentType() { return paymentType; }
    public String getEntityReference() { return entityReference; }
    public boolean isProcessed() { return processed; }
    public int getWebhookCallbackCount() { return webhookCallbackCount; }
    public LocalDateTime getLastWebhookCallbackAt() { return lastWebhookCallbackAt; }

    // Setters
    public void setAccount(final Account account) { this.account = account; }
    public void setLicense(final License license) { this.license = license; }
    public void setProvider(final String provider) { this.provider = provider; }
    /**
     * The column is unique, so a second payment with the same provider ID fails on flush.
     * PaymentRepository looks payments up by this value.
     */
    public void setProviderPaymentId(final String providerPaymentId) { this.providerPaymentId = providerPaymentId; }
    /**
     * Sets the status without touching updatedAt, paidAt or cancelledAt, unlike updateStatus.
     */
    public void setStatus(final PaymentStatus status) { this.status = status; }
    /**
     * The column allows 10 digits, 2 of them after the decimal point.
     */
    public void setAmount(final BigDecimal amount) { this.amount = amount; }
    /**
     * The column holds at most 3 characters, which fits ISO 4217 codes such as EUR.
     */
    public void setCurrency(final String currency) { this.currency = currency; }
    public void setDescription(final String description) { this.description = description; }
    public void setCheckoutUrl(final String checkoutUrl) { this.checkoutUrl = checkoutUrl; }
    public void setRedirectUrl(final String redirectUrl) { this.redirectUrl = redirectUrl; }
    public void setWebhookUrl(final String webhookUrl) { this.webhookUrl = webhookUrl; }
    public void setCreatedAt(final LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(final LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
    public void setPaidAt(final LocalDateTime paidAt) { this.paidAt = paidAt; }
    /**
     * A null expiresAt never matches findExpiredOpenPayments.
     */
    public void setExpiresAt(final LocalDateTime expiresAt) { this.expiresAt = expiresAt; }
    public void setCancelledAt(final LocalDateTime cancelledAt) { this.cancelledAt = cancelledAt; }
    public void setMetadata(final String metadata) { this.metadata = metadata; }
    public void setErrorMessage(final String errorMessage) { this.errorMessage = errorMessage; }
    public void setPaymentType(final String paymentType) { this.paymentType = paymentType; }
    public void setEntityReference(final String entityReference) { this.entityReference = entityReference; }
    /**
     * findUnprocessedSuccessfulPayments returns PAID payments while this flag is false.
     */
    public void setProcessed(final boolean processed) { this.processed = processed; }
    public void setWebhookCallbackCount(final int webhookCallbackCount) { this.webhookCallbackCount = webhookCallbackCount; }
    public void setLastWebhookCallbackAt(final LocalDateTime lastWebhookCallbackAt) { this.lastWebhookCallbackAt = lastWebhookCallbackAt; }
}
