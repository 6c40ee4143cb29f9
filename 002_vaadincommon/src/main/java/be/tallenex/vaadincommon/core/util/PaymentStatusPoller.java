package be.tallenex.vaadincommon.core.util;

import be.tallenex.vaadincommon.core.payment.PaymentService;
import be.tallenex.vaadincommon.core.payment.PaymentStatus;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls payment status with exponential backoff until a final state is reached
 * or the maximum number of attempts is used up.
 * 
 */
public class PaymentStatusPoller {
    private static final Logger logger = LoggerFactory.getLogger(PaymentStatusPoller.class);
    
    private static final int MAX_ATTEMPTS = 10;
    private static final long INITIAL_DELAY_MS = 500;
    private static final long MAX_DELAY_MS = 5000;
    
    /**
     * Poll payment status asynchronously. Calls callback for every status change.
     * 
     * @param paymentService Payment service used to sync the status
     * @param providerPaymentId Provider payment ID
     * @param onStatusChange Callback for UI updates (called on status changes)
     * @return CompletableFuture with final payment status
     */
    public static CompletableFuture<PaymentStatus> pollUntilPaid(
            PaymentService paymentService,
            String providerPaymentId,
            Consumer<PaymentStatus> onStatusChange) {
        
        return pollUntilPaid(paymentService, providerPaymentId, null, onStatusChange);
    }
    
    /**
     * Poll payment status starting from a known status.
     * The callback is only called when the polled status differs from the last known status.
     * 
     * @param paymentService Payment service used to sync the status
     * @param providerPaymentId Provider payment ID
     * @param knownStatus Known status (may be null)
     * @param onStatusChange Callback for UI updates (called on status changes)
     * @return CompletableFuture with final payment status
     */
    public static CompletableFuture<PaymentStatus> pollUntilPaid(
            PaymentService paymentService,
            String providerPaymentId,
            PaymentStatus knownStatus,
            Consumer<PaymentStatus> onStatusChange) {
        
        // No executor is given, so this runs on the default async pool. Sleeps block a thread of
        // that pool, and onStatusChange runs there, not on a UI thread.
        return CompletableFuture.supplyAsync(() -> {
            logger.info("Starting payment status polling for payment: {}", providerPaymentId);
            
            PaymentStatus lastStatus = knownStatus;
            // Sleeps before attempts 2 to 10 are 500, 1000, 2000, 4000, then 5000 five times: at
            // most 32.5 s of waiting.
            long delay = INITIAL_DELAY_MS;
            
            for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
                try {
                    // Small delay before checking (except for first attempt)
                    if (attempt > 1) {
                        Thread.sleep(delay);
                        // Exponential backoff with cap
                        delay = Math.min(delay * 2, MAX_DELAY_MS);
                    }
                    
                    PaymentStatus currentStatus = paymentService.syncPaymentStatus(providerPaymentId);
                    
                    logger.debug("Poll attempt {}/{} for payment {}: status = {}", 
                        attempt, MAX_ATTEMPTS, providerPaymentId, currentStatus);
                    
                    // Call callback only when status changes
                    if (lastStatus != currentStatus) {
                        lastStatus = currentStatus;
                        
                        // A failing callback is only logged, so it cannot stop polling.
                        try {
                            onStatusChange.accept(currentStatus);
                        } catch (Exception e) {
                            logger.error("Error in status change callback", e);
                        }
                    }
                    
                    // Stop polling when final status reached
                    if (isFinalState(currentStatus)) {
                        logger.info("Payment {} reached final state: {} after {} attempts", 
                            providerPaymentId, currentStatus, attempt);
                        return currentStatus;
                    }
                    
                } catch (InterruptedException e) {
                    logger.warn("Payment status polling interrupted for payment: {}", providerPaymentId);
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored. The result is the last status seen, possibly
                    // null.
                    return lastStatus;
                } catch (Exception e) {
                    logger.error("Error polling payment status for payment: {}", providerPaymentId, e);
                    // Continue polling despite errors
                }
            }
            
            logger.info("Payment status polling completed for payment {} after {} attempts. Final status: {}", 
                providerPaymentId, MAX_ATTEMPTS, lastStatus);
            // Reached only without a final state. The result may be non-final, or null if every
            // sync failed or returned null.
            return lastStatus;
        });
    }
    
    /**
     * Check if payment status is final (won't change anymore).
     */
    private static boolean isFinalState(PaymentStatus status) {
        // Null, and any status not listed below, counts as not final, so polling continues.
        if (status == null) return false;
        
        return switch (status) {
            case PAID, FAILED, EXPIRED, CANCELLED, REFUNDED -> true;
            default -> false;
        };
    }
    
    /**
     * Poll payment status with custom settings.
     * 
     * @param paymentService Payment service
     * @param providerPaymentId Provider payment ID
     * @param onStatusChange Callback for UI updates
     * @param maxAttempts Maximum number of polling attempts
     * @param initialDelayMs Initial delay in milliseconds
     * @return CompletableFuture with final payment status
     */
    public static CompletableFuture<PaymentStatus> poll(
            PaymentService paymentService,
            String providerPaymentId,
            Consumer<PaymentStatus> onStatusChange,
            int maxAttempts,
            long initialDelayMs) {
        
        // There is no known status, so the first non-null status is always reported. The first
        // sleep uses initialDelayMs as given, and later ones are capped at MAX_DELAY_MS: 8000
        // gives 8000, then 5000. A maxAttempts of 0 or less returns null without any sync.
        return CompletableFuture.supplyAsync(() -> {
            logger.info("Starting custom payment status polling for payment: {}", providerPaymentId);
            
            PaymentStatus lastStatus = null;
            long delay = initialDelayMs;
            
            for (int attempt = 1; attempt <= maxAttempts; attempt++) {
                try {
                    if (attempt > 1) {
                        Thread.sleep(delay);
                        delay = Math.min(delay * 2, MAX_DELAY_MS);
                    }
                    
                    PaymentStatus currentStatus = paymentService.syncPaymentStatus(providerPaymentId);
                    
                    if (lastStatus != currentStatus) {
                        lastStatus = currentStatus;
                        try {
                            onStatusChange.accept(currentStatus);
                        } catch (Exception e) {
                            logger.error("Error in status change callback", e);
                        }
                    }
                    
                    if (isFinalState(currentStatus)) {
                        return currentStatus;
                    }
                    
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return lastStatus;
                } catch (Exception e) {
                    logger.error("Error polling payment status", e);
                }
            }
            
            return lastStatus;
        });
    }
}
