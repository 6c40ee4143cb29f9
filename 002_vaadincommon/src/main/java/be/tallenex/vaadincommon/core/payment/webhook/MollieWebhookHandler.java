/*
 * Webhook handler for the provider named "Mollie". It accepts every request and extracts only the
 * payment ID, leaving the real status to be fetched from the provider by PaymentService. The bean
 * name matches the key the controller builds from a lowercased path segment. The bean is
 * registered only when payment.mollie.enabled is "true" or absent.
 */
package be.tallenex.vaadincommon.core.payment.webhook;

import be.tallenex.vaadincommon.core.payment.PaymentStatus;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Component("mollieWebhookHandler")
@ConditionalOnProperty(name = "payment.mollie.enabled", havingValue = "true", matchIfMissing = true)
public class MollieWebhookHandler implements PaymentWebhookHandler {

    private static final Logger logger = LoggerFactory.getLogger(MollieWebhookHandler.class);

    /**
     * Created per handler instance and used only for the JSON fallback in parseWebhook.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String getProviderName() {
        // The controller's fallback lookup compares this name case-insensitively.
        return "Mollie";
    }

    @Override
    public boolean verifyWebhook(String payload, Map<String, String> headers) {
        // Verification is done by checking the payment status via API
        logger.debug("Mollie webhook verification - accepting webhook");
        // Returns true for any payload and headers, so the controller's 401 branch is never
        // reached for this handler.
        return true;
    }

    @Override
    public WebhookPayload parseWebhook(String payload) {
        try {
            // Mollie sends webhook as form-encoded data with "id" parameter
            // Format: id=tr_xxxxxxxxxxxxx
            String paymentId = null;

            // Check if it's form-encoded
            if (payload.startsWith("id=")) {
                // Takes everything after the three characters "id=" verbatim, with no URL decoding
                // or splitting on '&'. Example: "id=tr_abc" gives "tr_abc".
                paymentId = payload.substring(3);
            } else {
                // Try JSON format
                try {
                    // Example: {"id":"tr_1"} gives "tr_1". A parse failure is swallowed and leaves
                    // paymentId null.
                    JsonNode jsonNode = objectMapper.readTree(payload);
                    if (jsonNode.has("id")) {
                        paymentId = jsonNode.get("id").asText();
                    }
                } catch (Exception e) {
                    logger.debug("Payload is not JSON, trying other formats");
                }
            }

            // The empty check also rejects a bare "id=" payload.
            if (paymentId == null || paymentId.isEmpty()) {
                logger.error("Could not extract payment ID from Mollie webhook payload");
                return null;
            }

            // PENDING is a fixed placeholder; the controller reads only paymentId from this
            // object.
            return WebhookPayload.builder()
                    .paymentId(paymentId)
                    .status(PaymentStatus.PENDING) // Status needs to be fetched from API
                    .eventType("mollie.webhook")
                    .metadata(new HashMap<>())
                    .rawPayload(payload)
                    .build();

        } catch (Exception e) {
            // Null makes the controller answer 400 "Invalid webhook payload".
            logger.error("Error parsing Mollie webhook payload", e);
            return null;
        }
    }
}
