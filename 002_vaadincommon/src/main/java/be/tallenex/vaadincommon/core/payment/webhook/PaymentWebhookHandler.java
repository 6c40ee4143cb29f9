package be.tallenex.vaadincommon.core.payment.webhook;

import java.util.Map;

/**
 * The controller finds implementations by the bean name "<lowercased provider>WebhookHandler", or
 * by getProviderName() compared ignoring case.
 */
public interface PaymentWebhookHandler {

    /**
     * Returns the payment provider name this handler supports
     */
    String getProviderName();

    /**
     * Verifies the webhook signature/authenticity
     *
     * @param payload the raw webhook payload
     * @param headers the HTTP headers from the request
     * @return true if the webhook is valid, false otherwise
     */
    boolean verifyWebhook(String payload, Map<String, String> headers);

    /**
     * Parses the webhook payload and extracts the payment information
     *
     * @param payload the raw webhook payload
     * @return the parsed webhook data, or null if parsing failed
     */
    WebhookPayload parseWebhook(String payload);
}
