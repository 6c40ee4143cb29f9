package be.tallenex.vaadincommon.core.payment;

/**
 * UNKNOWN is also what PaymentService returns when a record is missing or a call throws.
 */
public enum PaymentStatus {
    /**
     * Payment is created but not yet paid
     */
    OPEN,

    /**
     * Payment has been successfully paid
     */
    PAID,

    /**
     * Payment has been cancelled
     */
    CANCELLED,

    /**
     * Payment has failed
     */
    FAILED,

    /**
     * Payment has expired
     */
    EXPIRED,

    /**
     * Payment is pending confirmation
     */
    PENDING,

    /**
     * Payment has been refunded
     */
    REFUNDED,

    /**
     * Status unknown (error or not found)
     */
    UNKNOWN
}
