/*
 * Receives provider webhooks at POST /api/payment/webhook/{provider}. It picks a handler, verifies
 * and parses the raw body, then passes only the extracted payment ID to
 * PaymentService.handlePaymentCallback, which pulls the current status from the provider. It
 * answers 400 for an unknown provider or an unparsable payload, 401 when verification fails, and
 * 500 on an exception. Otherwise it answers 200, including when the callback reports failure.
 */
package be.tallenex.vaadincommon.core.payment.webhook;

import be.tallenex.vaadincommon.core.payment.PaymentService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/payment/webhook")
public class PaymentWebhookController {

    private static final Logger logger = LoggerFactory.getLogger(PaymentWebhookController.class);

    private final PaymentService paymentService;
    /**
     * Spring fills this map with every PaymentWebhookHandler bean, keyed by bean name, which is
     * what findHandler's first lookup depends on.
     */
    private final Map<String, PaymentWebhookHandler> webhookHandlers;

    public PaymentWebhookController(PaymentService paymentService, Map<String, PaymentWebhookHandler> webhookHandlers) {
        this.paymentService = paymentService;
        this.webhookHandlers = webhookHandlers;
    }

    @PostMapping("/{provider}")
    public ResponseEntity<String> handleWebhook(
            @PathVariable String provider,
            @RequestBody String payload,
            @RequestHeader Map<String, String> headers) {

        logger.info("Received webhook from provider: {}", provider);

        try {
            // Find the appropriate webhook handler for this provider
            PaymentWebhookHandler handler = findHandler(provider);
            if (handler == null) {
                logger.error("No webhook handler found for provider: {}", provider);
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body("Unsupported payment provider: " + provider);
            }

            // Verify webhook signature/authenticity
            if (!handler.verifyWebhook(payload, headers)) {
                logger.error("Webhook verification failed for provider: {}", provider);
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body("Webhook verification failed");
            }

            // Parse the webhook payload
            WebhookPayload webhookPayload = handler.parseWebhook(payload);
            if (webhookPayload == null) {
                logger.error("Failed to parse webhook payload from provider: {}", provider);
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body("Invalid webhook payload");
            }

            // Process the payment callback
            boolean success = paymentService.handlePaymentCallback(webhookPayload.getPaymentId());

            // The callback result only changes which log line is written; the provider receives
            // the same 200 body either way.
            if (success) {
                logger.info("Successfully processed webhook for payment: {}", webhookPayload.getPaymentId());
                return ResponseEntity.ok("Webhook processed successfully");
            } else {
                logger.error("Failed to process webhook for payment: {}", webhookPayload.getPaymentId());
                // Still return 200 on processing failure
                return ResponseEntity.ok("Webhook processed successfully");
            }

        } catch (Exception e) {
            logger.error("Error processing webhook from provider: {}", provider, e);
            // The 500 body includes the exception message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Error processing webhook: " + e.getMessage());
        }
    }

    /**
     * Static GET reply at /api/payment/webhook/health; it checks neither handlers nor providers.
     */
    @GetMapping("/health")
    public ResponseEntity<String> health() {
        return ResponseEntity.ok("Webhook endpoint is healthy");
    }

    private PaymentWebhookHandler findHandler(String provider) {
        // Try to find handler by bean name derived from the provider name
        String handlerKey = provider.toLowerCase() + "WebhookHandler";
        if (webhookHandlers.containsKey(handlerKey)) {
            return webhookHandlers.get(handlerKey);
        }

        // Fallback: iterate through all handlers and check by provider name (case-insensitive)
        for (PaymentWebhookHandler handler : webhookHandlers.values()) {
            if (handler.getProviderName().equalsIgnoreCase(provider)) {
                return handler;
            }
        }

        // Null makes handleWebhook answer 400 "Unsupported payment provider".
        return null;
    }
}
