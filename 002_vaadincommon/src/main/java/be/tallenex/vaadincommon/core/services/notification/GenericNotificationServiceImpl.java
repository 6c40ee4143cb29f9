package be.tallenex.vaadincommon.core.services.notification;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.email.EmailService;
import be.tallenex.vaadincommon.core.services.WebPushService;

import io.micrometer.common.util.StringUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Default implementation of GenericNotificationService.
 * Orchestrates notification delivery across multiple channels (email, push).
 * Respects user preferences for per-category, per-channel delivery.
 */
@Service
public class GenericNotificationServiceImpl implements GenericNotificationService {

    private static final Logger logger = LoggerFactory.getLogger(GenericNotificationServiceImpl.class);

    @Autowired
    private UserNotificationPreferenceService preferenceService;

    @Autowired
    private EmailService emailService;

    /**
     * Optional dependency: this is null when no WebPushService bean exists, so both push paths
     * check for null first.
     */
    @Autowired(required = false)
    private WebPushService webPushService;

    /**
     * Send notification to a single user.
     * Checks user preferences to determine which channels are enabled.
     *
     * @param user         the user to notify
     * @param notification the notification to send
     */
    @Override
    public void sendNotification(User user, Notification notification) {
        // The user must be non-null: getId() runs before the try block, so a null user throws
        // NullPointerException to the caller.
        sendNotification(user.getId(), user.getEmail(), notification);
    }

    /**
     * Send notification to a single user by ID.
     *
     * @param userId       the user ID to notify
     * @param userEmail    the user's email address
     * @param notification the notification to send
     */
    public void sendNotification(Long userId, String userEmail, Notification notification) {
        try {
            // Create a User entity for preference lookup
            User user = new User();
            // Only ID and email are set on this User; any other field the preference lookup reads
            // will hold its default value.
            user.setId(userId);
            user.setEmail(userEmail);

            // Get enabled channels from user preferences
            List<String> enabledChannels = preferenceService.getEnabledChannels(
                    user,
                    notification.getCategoryCode()
            );

            // Send to each enabled channel
            for (String channelCode : enabledChannels) {
                // Codes must match those registered at startup ("EMAIL", "PUSH"). Any other active
                // channel is logged and skipped.
                switch (channelCode) {
                    case "EMAIL":
                        // Email gets the long message, while push gets the short message plus the
                        // URL.
                        sendEmailNotification(userEmail, notification.getSubject(), notification.getLongMessage());
                        break;
                    case "PUSH":
                        sendPushNotification(userId, notification.getSubject(), notification.getShortMessage(), notification.getUrl());
                        break;
                    default:
                        logger.warn("Unknown notification channel: {}", channelCode);
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unknown category code from the preference lookup, is logged
            // and swallowed, so callers never see it. The channel senders catch their own errors,
            // so one failing channel does not stop the others.
            logger.error("Error sending notification to user {}: {}", userId, e.getMessage(), e);
        }
    }

    /**
     * Send notification to multiple users.
     *
     * @param users        list of users to notify
     * @param notification the notification to send
     */
    public void sendNotificationToUsers(List<User> users, Notification notification) {
        for (User user : users) {
            // A failure for one user is logged and the loop continues, but a null element throws
            // outside the try block and stops the loop.
            sendNotification(user.getId(), user.getEmail(), notification);
        }
    }

    /**
     * Send critical email notification immediately, bypassing user preferences.
     * Use sparingly for critical system alerts that must reach the user.
     *
     * @param userEmail the recipient's email address
     * @param subject   the email subject
     * @param message   the email body
     */
    public void sendCriticalEmail(String userEmail, String subject, String message) {
        try {
            emailService.sendSimpleMessage(userEmail, subject, message);
            logger.info("Sent critical email to {}: {}", userEmail, subject);
        } catch (Exception e) {
            logger.error("Error sending critical email to {}: {}", userEmail, e.getMessage(), e);
        }
    }

    /**
     * Send critical push notification immediately, bypassing user preferences.
     * Use sparingly for critical alerts.
     *
     * @param userId  the user ID to notify
     * @param title   notification title
     * @param body    notification body
     * @param url     optional URL for click action
     */
    public void sendCriticalPush(Long userId, String title, String body, String url) {
        // Logged at warn rather than debug because a critical message is being dropped.
        if (webPushService == null) {
            logger.warn("WebPushService not available - cannot send push notification");
            return;
        }

        try {
            webPushService.sendNotificationToUser(userId, new WebPushService.Message(title, body, url));
            logger.info("Sent critical push to user {}: {}", userId, title);
        } catch (Exception e) {
            logger.error("Error sending critical push to user {}: {}", userId, e.getMessage(), e);
        }
    }

    /**
     * Send email notification.
     * Skips notifications when the recipient has no email address rather than attempting
     * to send to a blank recipient.
     */
    private void sendEmailNotification(String userEmail, String subject, String message) {
        // Blank or null addresses are skipped before calling the email service.
        if (StringUtils.isBlank(userEmail)) {
            logger.warn("Skipping email notification '{}': recipient has no email address", subject);
            return;
        }
        try {
            emailService.sendSimpleMessage(userEmail, subject, message);
            logger.debug("Sent email notification to {}: {}", userEmail, subject);
        } catch (Exception e) {
            logger.error("Error sending email to {}: {}", userEmail, e.getMessage(), e);
        }
    }

    /**
     * Send push notification.
     */
    private void sendPushNotification(Long userId, String title, String body, String url) {
        if (webPushService == null) {
            logger.debug("WebPushService not available - skipping push notification");
            return;
        }

        try {
            webPushService.sendNotificationToUser(userId, new WebPushService.Message(title, body, url));
            logger.debug("Sent push notification to user {}: {}", userId, title);
        } catch (Exception e) {
            logger.error("Error sending push to user {}: {}", userId, e.getMessage(), e);
        }
    }
}
