package be.tallenex.vaadincommon.core.services.notification;

import be.tallenex.vaadincommon.core.data.User;

/**
 * Generic notification service interface for multi-channel notifications
 * with user preferences support.
 */
public interface GenericNotificationService {

    /**
     * Send notification to a single user.
     * Channels are determined by user preferences and notification category.
     *
     * @param user         the user to notify
     * @param notification the notification to send
     */
    void sendNotification(User user, Notification notification);
}
