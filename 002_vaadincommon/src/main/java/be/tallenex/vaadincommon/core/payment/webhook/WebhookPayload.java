package be.tallenex.vaadincommon.core.payment.webhook;

import be.tallenex.vaadincommon.core.payment.PaymentStatus;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * Represents the parsed webhook data from a payment provider
 */
@Data
@Builder
public class WebhookPayload {

    /**
     * The payment ID from the provider
     */
    private String paymentId;

    /**
     * The payment status reported by the provider
     */
    private PaymentStatus status;

    /**
     * The event type (e.g., "mollie.webhook")
     */
    private String eventType;

    /**
     * Additional metadata from the webhook
     */
    private Map<String, String> metadata;

    /**
     * The raw payload
     */
    private String rawPayload;
}
