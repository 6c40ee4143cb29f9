/*
 * Runs every minute, starting one minute after startup. It asks ErrorMailThrottle for its pending
 * summary list and sends the list in one summary mail.
 */
package be.tallenex.vaadincommon.core.exceptions;

import be.tallenex.vaadincommon.core.email.EmailService;
import be.tallenex.vaadincommon.core.email.SuppressedError;

import java.util.List;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ErrorMailSummaryJob {

    private final ErrorMailThrottle errorMailThrottle;
    private final EmailService mailService;

    public ErrorMailSummaryJob(ErrorMailThrottle errorMailThrottle, EmailService mailService) {
        this.errorMailThrottle = errorMailThrottle;
        this.mailService = mailService;
    }

    /**
     * fixedDelay counts from the end of the previous run, so a slow mail send postpones the next
     * run rather than overlapping it.
     */
    @Scheduled(fixedDelay = 60_000, initialDelay = 60_000)
    public void sendPendingSummary() {
        List<SuppressedError> summary = errorMailThrottle.drainSummary();
        // Skipping an empty list means no summary mail is sent in minutes without pending errors.
        if (!summary.isEmpty()) {
            mailService.sendErrorSummaryEmail(summary);
        }
    }
}
