package be.tallenex.vaadincommon.core.payment;

import be.tallenex.vaadincommon.core.data.License;

import java.math.BigDecimal;
import java.util.Map;

/**
 * In MolliePaymentProvider, the amount-based create, status and cancel calls report failures
 * through PaymentResponse.success, PaymentStatus.UNKNOWN or a false return instead of exceptions.
 * When disabled, that provider answers the same way without contacting the service, so callers
 * check the result.
 */
public interface PaymentProvider {

    /**
     * Create a payment for a license subscription
     *
     * @param license     The license being purchased
     * @param description Payment description
     * @param redirectUrl URL to redirect after payment
     * @param webhookUrl  URL for payment status webhooks
     * @return PaymentResponse with payment details
     */
    PaymentResponse createPayment(License license, String description, String redirectUrl, String webhookUrl);

    /**
     * Create a payment for a custom amount
     *
     * @param amount      Payment amount
     * @param currency    Currency code (e.g., EUR)
     * @param description Payment description
     * @param redirectUrl URL to redirect after payment
     * @param webhookUrl  URL for payment status webhooks
     * @param metadata    Additional metadata
     * @return PaymentResponse with payment details
     */
    PaymentResponse createPayment(BigDecimal amount, String currency, String description,
                                 String redirectUrl, String webhookUrl, Map<String, String> metadata);

    /**
     * Get the status of a payment
     *
     * @param paymentId Payment ID from the provider
     * @return PaymentStatus
     */
    PaymentStatus getPaymentStatus(String paymentId);

    /**
     * Cancel a payment
     *
     * @param paymentId Payment ID from the provider
     * @return true if successful
     */
    boolean cancelPayment(String paymentId);

    /**
     * Get the provider name
     *
     * @return Provider name (e.g., "Mollie")
     */
    String getProviderName();

    /**
     * Check if the provider is enabled and configured
     *
     * @return true if provider is ready to use
     */
    boolean isEnabled();
}
