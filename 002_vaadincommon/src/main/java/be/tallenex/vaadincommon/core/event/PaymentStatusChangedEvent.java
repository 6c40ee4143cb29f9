package be.tallenex.vaadincommon.core.event;

import be.tallenex.vaadincommon.core.data.Payment;
import be.tallenex.vaadincommon.core.payment.PaymentStatus;

import org.springframework.context.ApplicationEvent;

/**
 * Event published when a payment status changes.
 */
public class PaymentStatusChangedEvent extends ApplicationEvent {
    /**
     * Values are copied out of the Payment at construction, so later changes to that Payment do
     * not show in the event.
     */
    private final Long paymentId;
    private final Long licenseId;
    private final Long accountId;
    private final PaymentStatus oldStatus;
    private final PaymentStatus newStatus;
    private final String providerPaymentId;
    
    /**
     * Creates a new payment status changed event.
     * 
     * @param source The object on which the event occurred
     * @param payment The payment that changed status
     * @param oldStatus The previous payment status
     * @param newStatus The new payment status
     */
    public PaymentStatusChangedEvent(Object source, Payment payment, 
                                    PaymentStatus oldStatus, PaymentStatus newStatus) {
        super(source);
        // payment must be non-null, or the constructor throws.
        this.paymentId = payment.getId();
        // License and account are optional; when either is missing, its id stays null.
        this.licenseId = payment.getLicense() != null ? payment.getLicense().getId() : null;
        this.accountId = payment.getAccount() != null ? payment.getAccount().getId() : null;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.providerPaymentId = payment.getProviderPaymentId();
    }
    
    public Long getPaymentId() {
        return paymentId;
    }
    
    public Long getLicenseId() {
        return licenseId;
    }
    
    public Long getAccountId() {
        return accountId;
    }
    
    public PaymentStatus getOldStatus() {
        return oldStatus;
    }
    
    public PaymentStatus getNewStatus() {
        return newStatus;
    }
    
    public String getProviderPaymentId() {
        return providerPaymentId;
    }
    
    /**
     * Checks if this event affects a specific account.
     * 
     * @param accountId The account ID to check
     * @return true if the payment belongs to the specified account
     */
    public boolean affectsAccount(Long accountId) {
        // False whenever the event has no account, even for affectsAccount(null).
        return this.accountId != null && this.accountId.equals(accountId);
    }
    
    /**
     * Checks if this event affects a specific license.
     * 
     * @param licenseId The license ID to check
     * @return true if the payment is associated with the specified license
     */
    public boolean affectsLicense(Long licenseId) {
        // Same rule as affectsAccount: no license on the event means false for every argument.
        return this.licenseId != null && this.licenseId.equals(licenseId);
    }
    
    /**
     * Checks if this event represents a payment that has just been completed.
     * 
     * @return true if the status changed to PAID from another status
     */
    public boolean isPaymentCompleted() {
        // Only a transition into PAID counts. PAID to PAID gives false, while null to PAID gives
        // true.
        return newStatus == PaymentStatus.PAID && oldStatus != PaymentStatus.PAID;
    }
    
    @Override
    public String toString() {
        // providerPaymentId is quoted, so a null prints as 'null'.
        return "PaymentStatusChangedEvent{" +
            "paymentId=" + paymentId +
            ", licenseId=" + licenseId +
            ", accountId=" + accountId +
            ", oldStatus=" + oldStatus +
            ", newStatus=" + newStatus +
            ", providerPaymentId='" + providerPaymentId + '\'' +
            '}';
    }
}
