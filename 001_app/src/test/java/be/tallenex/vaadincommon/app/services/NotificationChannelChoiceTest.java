/*
 * Registers a fresh category and user and subscribes a LocalPushEndpoint device for that user. It
 * then sends two notifications with opposite preferences and checks that each arrives only on the
 * chosen channel: the push one is decrypted on the device, and the mail one is read from
 * greenMail, which comes from AppTestBase. The subscription has to be registered before the first
 * send, or the push has nowhere to go.
 */
package be.tallenex.vaadincommon.app.services;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.AppTestBase;
import be.tallenex.vaadincommon.app.services.LocalPushEndpoint.Device;
import be.tallenex.vaadincommon.app.services.LocalPushEndpoint.Received;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserRepository;
import be.tallenex.vaadincommon.core.services.WebPushSubscriptionSync;
import be.tallenex.vaadincommon.core.services.notification.GenericNotificationService;
import be.tallenex.vaadincommon.core.services.notification.Notification;
import be.tallenex.vaadincommon.core.services.notification.NotificationCategoryRegistry;
import be.tallenex.vaadincommon.core.services.notification.UserNotificationPreferenceService;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.databind.json.JsonMapper;

/**
 * The notification service sends by e-mail or by web push as the user's preference for the
 * notification's category says.
 */
class NotificationChannelChoiceTest extends AppTestBase {

    @Autowired
    GenericNotificationService notifications;
    @Autowired
    NotificationCategoryRegistry registry;
    @Autowired
    UserNotificationPreferenceService preferences;
    @Autowired
    WebPushSubscriptionSync subscriptionSync;
    @Autowired
    UserRepository users;

    @Test
    void preferenceChoosesEmailOrPush() throws Exception {
        // The random run makes the category, the user and the subjects unique, so mail left in the
        // shared greenMail by other tests cannot match.
        String run = UUID.randomUUID().toString();
        String category = "test-" + run.substring(0, 8);
        registry.registerCategoryIfNotExists(category, "Test " + run, null, "Tests", true, true, 0);
        User newUser = new User("notify-" + run);
        newUser.setEmail("notify-" + run + "@example.test");
        User user = users.save(newUser);

        try (LocalPushEndpoint pushService = new LocalPushEndpoint()) {
            Device browser = pushService.device(false);
            // The browser's subscription JSON is stored for the user before any notification is
            // sent.
            subscriptionSync.register(user, browser.subscriptionJson());

            // Only email is switched off here. The first send still has to reach the push service
            // within the wait below.
            preferences.setPreference(user, category, "EMAIL", false);
            notifications.sendNotification(user, Notification.notification(category)
                    .subject("Pushed " + run).shortMessage("short").longMessage("long"));
            // Waits up to 10 seconds, because the request arrives on the server's handler thread.
            Received push = pushService.next(10_000);
            assertThat(push).isNotNull();
            // Decrypting with the device's keys shows the body was encrypted for this
            // subscription, and its title carries the notification's subject.
            assertThat(JsonMapper.shared().readTree(browser.decrypt(push.body())).path("title").asString())
                    .isEqualTo("Pushed " + run);

            // Both preferences are flipped before the second send, so this notification should
            // travel only by mail.
            preferences.setPreference(user, category, "EMAIL", true);
            preferences.setPreference(user, category, "PUSH", false);
            notifications.sendNotification(user, Notification.notification(category)
                    .subject("Mailed " + run).shortMessage("short").longMessage("long"));
            greenMail.waitForIncomingEmail(10_000, 1);
            // Some mail must carry the "Mailed" subject together with the user's address. No mail
            // may carry the "Pushed" subject, which shows the first notification was not also
            // mailed.
            assertThat(Arrays.stream(greenMail.getReceivedMessages()).map(NotificationChannelChoiceTest::subjectOf))
                    .anyMatch(subject -> subject.contains("Mailed " + run) && subject.contains(user.getEmail()))
                    .noneMatch(subject -> subject.contains("Pushed " + run));
            // A second push arriving within one second would mean the mailed notification was also
            // pushed.
            assertThat(pushService.next(1_000)).isNull();
        }
    }

    /**
     * Wraps the checked MessagingException so the method can serve as a method reference in the
     * stream above.
     */
    static String subjectOf(MimeMessage message) {
        try {
            return message.getSubject();
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }
}
