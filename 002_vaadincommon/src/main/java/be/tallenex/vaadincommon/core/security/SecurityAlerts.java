package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.email.EmailService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Raises security alerts. Every alert is logged; the administrator is mailed when an IP address is
 * blocked and when a system administrator resets someone's second factor.
 */
@Component
public class SecurityAlerts {

    private static final Logger logger = LoggerFactory.getLogger(SecurityAlerts.class);

    private final EmailService emailService;

    public SecurityAlerts(EmailService emailService) {
        this.emailService = emailService;
    }

    /** A login attempt failed, with the password or with the second factor. */
    public void failedLogin() {
        logger.info("Security alert: failed login attempt");
    }

    /** An IP address was blocked after too many failed logins. */
    public void ipBlocked(String ip) {
        logger.warn("Security alert: IP address {} blocked after too many failed logins", ip);
        emailService.sendAdminMessage("Security alert: IP address blocked",
                "The IP address " + ip + " was blocked after too many failed login attempts.");
    }

    /** A system administrator reset the second factor of another user. */
    public void mfaReset(String username, String resetBy) {
        logger.warn("Security alert: second factor of user {} reset by {}", username, resetBy);
        emailService.sendAdminMessage("Security alert: second factor reset",
                "The second factor of user " + username + " was reset by " + resetBy + ".");
    }
}
