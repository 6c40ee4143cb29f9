package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.security.mfa.MfaService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;

/**
 * Listens to Spring Security's authentication events and feeds them to
 * {@link LoginAttemptService}, so every authentication attempt is counted the same way.
 */
@Component
public class LoginAttemptListener {

    private static final Logger logger = LoggerFactory.getLogger(LoginAttemptListener.class);

    private final LoginAttemptService loginAttemptService;
    private final LoginBlockNotifier loginBlockNotifier;
    private final SecurityAlerts securityAlerts;
    private final MfaService mfaService;

    public LoginAttemptListener(LoginAttemptService loginAttemptService,
                                LoginBlockNotifier loginBlockNotifier,
                                SecurityAlerts securityAlerts,
                                MfaService mfaService) {
        this.loginAttemptService = loginAttemptService;
        this.loginBlockNotifier = loginBlockNotifier;
        this.securityAlerts = securityAlerts;
        this.mfaService = mfaService;
    }

    @EventListener
    public void onFailure(AbstractAuthenticationFailureEvent event) {
        Authentication attempt = event.getAuthentication();
        String username = attempt.getName();
        // This is null unless the details are WebAuthenticationDetails. recordFailure then counts
        // only the username.
        String ip = remoteAddress(attempt);
        // Only the masked username and the exception type are logged, never the exception message.
        logger.warn("Failed login for '{}' from {}: {}", mask(username), ip,
                event.getException().getClass().getSimpleName());
        LoginAttemptService.FailureOutcome outcome = loginAttemptService.recordFailure(username, ip);
        // The alert fires for every failure, including those made while already blocked or with
        // throttling disabled.
        securityAlerts.failedLogin();
        // This is true only for the failure that caused the block. Failures made while blocked
        // return false, so one block leads to at most one notification call.
        if (outcome.usernameBlocked()) {
            logger.warn("Login blocked for '{}' after too many failed attempts (last from {})", mask(username), ip);
            loginBlockNotifier.notifyBlocked(username);
        }
        if (outcome.ipBlocked()) {
            logger.warn("Login blocked for IP {} after too many failed attempts", ip);
            securityAlerts.ipBlocked(ip);
        }
    }

    @EventListener
    public void onSuccess(AuthenticationSuccessEvent event) {
        String username = event.getAuthentication().getName();
        // With MFA the password is only the first step; the failure counters are only
        // cleared when no further verification is required.
        if (!mfaService.requiresVerification(username)) {
            loginAttemptService.recordSuccess(username);
        }
    }

    private static String remoteAddress(Authentication attempt) {
        return attempt.getDetails() instanceof WebAuthenticationDetails details
                ? details.getRemoteAddress() : null;
    }

    /**
     * Keeps only the first character and, for an e-mail address, the domain part, so
     * failed attempts can be correlated in the log without logging the full username.
     */
    public static String mask(String username) {
        if (username == null || username.isEmpty()) {
            return "***";
        }
        int at = username.indexOf('@');
        // For "abc@def" this gives "a***@def", and for "bob" it gives "b***". When '@' is the
        // first character (at == 0), no domain is kept.
        return username.charAt(0) + "***" + (at > 0 ? username.substring(at) : "");
    }
}
