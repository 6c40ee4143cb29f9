/*
 * Sends a single warning mail when a username has just been blocked after failed logins, and
 * limits that mail to at most one per user per day. notifyBlocked looks up the user and asks
 * mayMail, which holds an in-memory map of the last mail sent per lowercase username, prunes it on
 * each call and is synchronized, so two blocks at once cannot both pass. The package-private
 * constructor takes a Clock, so the time source can be supplied.
 */
package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.branding.BrandingResolver;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.email.EmailService;
import be.tallenex.vaadincommon.core.services.UserService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Single point that decides whether a freshly blocked account gets a mail, and sends it.
 * At most one such mail is sent per user per {@link #AT_MOST_ONCE_PER}.
 */
@Component
public class LoginBlockNotifier {

    /**
     * The most one of these mails can ever go out per user.
     */
    private static final Duration AT_MOST_ONCE_PER = Duration.ofDays(1);

    private final UserService userService;
    private final EmailService emailService;
    private final CommonApplicationProperties applicationProperties;
    private final BrandingResolver brandingResolver;
    private final Clock clock;
    /**
     * Maps each lowercase username to the instant its last mail was recorded. It is only read or
     * changed inside the synchronized mayMail.
     */
    private final Map<String, Instant> lastMailPerUser = new HashMap<>();

    @Autowired
    public LoginBlockNotifier(UserService userService,
                              EmailService emailService,
                              CommonApplicationProperties applicationProperties,
                              BrandingResolver brandingResolver) {
        this(userService, emailService, applicationProperties, brandingResolver, Clock.systemUTC());
    }

    LoginBlockNotifier(UserService userService,
                       EmailService emailService,
                       CommonApplicationProperties applicationProperties,
                       BrandingResolver brandingResolver,
                       Clock clock) {
        this.userService = userService;
        this.emailService = emailService;
        this.applicationProperties = applicationProperties;
        this.brandingResolver = brandingResolver;
        this.clock = clock;
    }

    public void notifyBlocked(String username) {
        // A username that matches no user, such as a mistyped login name, sends no mail and
        // records nothing. The lookup runs outside the lock.
        userService.findByUsernameIgnoreCase(username).ifPresent(user -> {
            if (mayMail(user)) {
                emailService.sendLoginBlockedEmail(
                        address(user),
                        applicationProperties.getFullApplicationUrl("/forgotpassword"),
                        brandingResolver.resolveName(),
                        applicationProperties.getFullApplicationUrl());
            }
        });
    }

    private synchronized boolean mayMail(User user) {
        Instant now = clock.instant();
        // Drops entries whose day has fully passed. A mail at 10:00 compared with 10:00 the next
        // day gives sent plus one day equal to now, which is not after now, so the entry is
        // removed and a new mail is allowed.
        lastMailPerUser.values().removeIf(sent -> !sent.plus(AT_MOST_ONCE_PER).isAfter(now));
        // Lowercased with Locale.ROOT, so "Alice" and "alice" share one slot. getUsername must not
        // return null here.
        String key = user.getUsername().toLowerCase(Locale.ROOT);
        if (lastMailPerUser.containsKey(key)) {
            return false;
        }
        // Recorded before the mail is handed to the e-mail service, so a send that fails still
        // uses up that user's slot for the day.
        lastMailPerUser.put(key, now);
        return true;
    }

    private static String address(User user) {
        // A null or blank e-mail falls back to the username as the recipient.
        return user.getEmail() != null && !user.getEmail().isBlank() ? user.getEmail() : user.getUsername();
    }
}
