/*
 * Implements PaymentProvider against the Mollie REST API with a RestTemplate, set up by three
 * Spring properties: base URL, API key and enabled flag. The license overload works out the amount
 * and metadata, then hands off to the generic createPayment. That method posts JSON, reads the
 * payment id and checkout link from the reply and wraps them in a PaymentResponse. Status lookup
 * and cancel call per-payment endpoints. These three remote operations first check isEnabled and
 * never throw: they log failures and return a failed response, UNKNOWN or false instead.
 */
package be.tallenex.vaadincommon.core.payment;

import be.tallenex.vaadincommon.core.data.License;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class MolliePaymentProvider implements PaymentProvider {

    private static final Logger logger = LoggerFactory.getLogger(MolliePaymentProvider.class);
    private static final String MOLLIE_API_BASE = "https://api.mollie.com/v2";

    /**
     * The base URL property falls back to the class constant when it is not set.
     */
    @Value("${payment.mollie.api.url:" + MOLLIE_API_BASE + "}")
    private String mollieApiBase;

    /**
     * The empty default leaves the provider disabled until a key is configured, because isEnabled
     * requires a non-empty key.
     */
    @Value("${payment.mollie.api.key:}")
    private String apiKey;

    @Value("${payment.mollie.enabled:false}")
    private boolean enabled;

    private final RestTemplate restTemplate = new RestTemplate();

    @Override
    public PaymentResponse createPayment(License license, String description, String redirectUrl, String webhookUrl) {
        Map<String, String> metadata = new HashMap<>();
        // The license's id, account and subscription formula must be non-null, or this throws
        // NullPointerException before any request is made.
        metadata.put("licenseId", license.getId().toString());
        metadata.put("accountId", license.getAccount().getId().toString());
        metadata.put("formulaId", license.getSubscriptionFormula().getId().toString());

        // The user count is added to the metadata only when it is set.
        if (license.getUserCount() != null) {
            metadata.put("userCount", license.getUserCount().toString());
        }

        // Determine charge amount including VAT:
        // 1. priceInclVat (set by calling code)
        // 2. pricePaid (already computed)
        // 3. Formula price, per user if the formula has per-user pricing
        BigDecimal amount = license.getPriceInclVat();
        if (amount == null) {
            amount = license.getPricePaid();
        }
        if (amount == null) {
            // An example of the fallback: with priceInclVat and pricePaid both null, a user count
            // of 5 and a per-user formula, the amount is calculateTotalPrice(5). Without a user
            // count, or with a flat formula, the formula price is used.
            if (license.getUserCount() != null && license.getSubscriptionFormula().hasPerUserPricing()) {
                amount = license.getSubscriptionFormula().calculateTotalPrice(license.getUserCount().intValue());
            } else {
                amount = license.getSubscriptionFormula().getPrice();
            }
        }

        logger.info("Creating Mollie payment for license {} with amount €{} (incl. VAT)", license.getId(), amount);

        // License payments are always charged in EUR.
        return createPayment(
                amount,
                "EUR",
                description,
                redirectUrl,
                webhookUrl,
                metadata
        );
    }

    @Override
    public PaymentResponse createPayment(BigDecimal amount, String currency, String description,
                                        String redirectUrl, String webhookUrl, Map<String, String> metadata) {
        // Returns a failed response with no status and sends nothing when the key or flag is
        // missing.
        if (!isEnabled()) {
            logger.warn("Mollie payment provider is disabled. Payment not created.");
            return PaymentResponse.builder()
                    .success(false)
                    .errorMessage("Mollie payment provider is disabled")
                    .build();
        }

        try {
            String url = mollieApiBase + "/payments";

            // MolliePayment API expects amount in decimal format (e.g., "10.00")
            String value = amount.setScale(2, RoundingMode.HALF_UP).toPlainString();

            // The amount is sent as a nested object holding the currency and a string value
            // rounded HALF_UP to two decimals. For example, 9.995 and 10 both become "10.00". A
            // null amount throws here and is caught by the generic handler below.
            Map<String, Object> body = new HashMap<>();
            Map<String, String> amountObj = new HashMap<>();
            amountObj.put("currency", currency);
            amountObj.put("value", value); // STRING value like "10.00"

            body.put("amount", amountObj);
            body.put("description", description);

            // Blank redirect or webhook URLs and empty metadata are left out of the body rather
            // than sent empty.
            if (redirectUrl != null && !redirectUrl.isBlank()) {
                body.put("redirectUrl", redirectUrl);
            }
            if (webhookUrl != null && !webhookUrl.isBlank()) {
                body.put("webhookUrl", webhookUrl);
            }
            if (metadata != null && !metadata.isEmpty()) {
                body.put("metadata", metadata);
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // The API key is sent as a bearer token.
            headers.set("Authorization", "Bearer " + apiKey);

            HttpEntity<Map<String, Object>> request = new HttpEntity<>(body, headers);

            // The JSON reply is read into an untyped Map.
            @SuppressWarnings("unchecked")
            Map<String, Object> response = restTemplate.postForObject(url, request, Map.class);

            // A null body is thrown as an error so the generic catch turns it into a failed
            // response carrying this message.
            if (response == null) {
                throw new RestClientException("Empty response from Mollie");
            }

            // Extract payment id and checkout URL from response
            String paymentId = Objects.toString(response.get("id"), null);
            // The checkout link sits under _links.checkout.href. If the reply has another shape,
            // the casts throw ClassCastException, which the generic catch handles.
            Map<?, ?> links = (Map<?, ?>) response.get("_links");
            String checkoutUrl = null;
            if (links != null) {
                Map<?, ?> checkout = (Map<?, ?>) links.get("checkout");
                if (checkout != null) {
                    checkoutUrl = Objects.toString(checkout.get("href"), null);
                }
            }

            // The id and the checkout link are both required, and a reply missing either becomes a
            // failed response.
            if (paymentId == null || checkoutUrl == null) {
                throw new RestClientException("Invalid response from Mollie: missing id or checkout link");
            }

            // Expiry is set to 14 days from now
            LocalDateTime expiresAt = LocalDateTime.now().plusDays(14);

            logger.info("Created Mollie payment: {}", paymentId);

            // Status is set to OPEN for the new payment, and the returned amount is the caller's
            // value before rounding. The expiry is computed locally as 14 days from now and is not
            // read from the reply.
            return PaymentResponse.builder()
                    .paymentId(paymentId)
                    .checkoutUrl(checkoutUrl)
                    .status(PaymentStatus.OPEN)
                    .amount(amount)
                    .currency(currency)
                    .description(description)
                    .expiresAt(expiresAt)
                    .metadata(metadata)
                    .success(true)
                    .build();

        } catch (HttpClientErrorException e) {
            // HttpClientErrorException covers 4xx replies. Its body is only logged, while the
            // error message carries just the status code. Server errors fall through to the
            // generic catch.
            logger.error("Mollie API error creating payment: {} - {}", e.getStatusCode(), e.getResponseBodyAsString());
            return PaymentResponse.builder()
                    .success(false)
                    .errorMessage("Mollie API error: " + e.getStatusCode())
                    .build();
        } catch (Exception e) {
            logger.error("Error creating Mollie payment", e);
            return PaymentResponse.builder()
                    .success(false)
                    .errorMessage("Error creating payment: " + e.getMessage())
                    .build();
        }
    }

    @Override
    public PaymentStatus getPaymentStatus(String paymentId) {
        if (!isEnabled()) {
            logger.warn("Mollie payment provider is disabled. Cannot get payment status.");
            return PaymentStatus.UNKNOWN;
        }

        try {
            String url = mollieApiBase + "/payments/" + paymentId;

            HttpHeaders headers = new HttpHeaders();
            headers.set("Authorization", "Bearer " + apiKey);
            headers.setAccept(List.of(MediaType.APPLICATION_JSON));

            HttpEntity<Void> request = new HttpEntity<>(headers);
            // exchange is used instead of getForObject so the Accept and Authorization headers can
            // be sent.
            ResponseEntity<Map> responseEntity = restTemplate.exchange(url, HttpMethod.GET, request, Map.class);
            @SuppressWarnings("unchecked")
            Map<String, Object> response = (Map<String, Object>) responseEntity.getBody();

            // A null body is reported as UNKNOWN.
            if (response == null) {
                // Treat as unknown
                return PaymentStatus.UNKNOWN;
            }

            // A missing status becomes "", which the switch maps to UNKNOWN and which avoids a
            // NullPointerException on a null switch value.
            String status = Objects.toString(response.get("status"), "");
            return mapMollieStatus(status);

        } catch (HttpClientErrorException e) {
            logger.error("Mollie API error getting payment status {}: {} - {}", paymentId, e.getStatusCode(), e.getResponseBodyAsString());
            // Every failure collapses to UNKNOWN, so callers cannot tell an API error apart from
            // an unrecognized status.
            return PaymentStatus.UNKNOWN;
        } catch (Exception e) {
            logger.error("Error getting Mollie payment status", e);
            return PaymentStatus.UNKNOWN;
        }
    }

    @Override
    public boolean cancelPayment(String paymentId) {
        if (!isEnabled()) {
            logger.warn("Mollie payment provider is disabled. Cannot cancel payment.");
            return false;
        }

        try {
            // Cancel through the payment's cancel endpoint
            String url = mollieApiBase + "/payments/" + paymentId + "/cancel";

            HttpHeaders headers = new HttpHeaders();
            headers.set("Authorization", "Bearer " + apiKey);
            headers.setAccept(List.of(MediaType.APPLICATION_JSON));

            HttpEntity<Void> request = new HttpEntity<>(headers);
            // The reply body is ignored, and any reply that does not throw counts as a successful
            // cancel.
            restTemplate.postForEntity(url, request, Map.class);

            logger.info("Cancelled Mollie payment: {}", paymentId);
            return true;

        } catch (HttpClientErrorException e) {
            logger.error("Mollie API error cancelling payment {}: {} - {}", paymentId, e.getStatusCode(), e.getResponseBodyAsString());
            return false;
        } catch (Exception e) {
            logger.error("Error cancelling Mollie payment", e);
            return false;
        }
    }

    @Override
    public String getProviderName() {
        return "Mollie";
    }

    @Override
    public boolean isEnabled() {
        // Both the enabled flag and a non-empty API key are required.
        return enabled && apiKey != null && !apiKey.isEmpty();
    }

    /**
     * "canceled", spelled with one l, maps to CANCELLED. Both "refunded" and "charged_back" map to
     * REFUNDED, and any other string maps to UNKNOWN.
     */
    private PaymentStatus mapMollieStatus(String mollieStatus) {
        return switch (mollieStatus) {
            case "open" -> PaymentStatus.OPEN;
            case "pending" -> PaymentStatus.PENDING;
            case "paid" -> PaymentStatus.PAID;
            case "canceled" -> PaymentStatus.CANCELLED;
            case "expired" -> PaymentStatus.EXPIRED;
            case "failed" -> PaymentStatus.FAILED;
            case "refunded", "charged_back" -> PaymentStatus.REFUNDED;
            default -> PaymentStatus.UNKNOWN;
        };
    }
}
