/*
 * An immutable payment result built with Lombok's builder. Failed results carry only an
 * errorMessage, and success stays false whenever the builder never sets it.
 */
package be.tallenex.vaadincommon.core.payment;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class PaymentResponse {
    private final String paymentId;
    private final String checkoutUrl;
    private final PaymentStatus status;
    private final BigDecimal amount;
    private final String currency;
    private final String description;
    private final LocalDateTime expiresAt;
    private final Map<String, String> metadata;
    private final boolean success;
    private final String errorMessage;
}
