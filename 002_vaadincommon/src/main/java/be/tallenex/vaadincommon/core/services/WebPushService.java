package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.PushSubscription;

import com.interaso.webpush.VapidKeys;
import com.interaso.webpush.WebPush.SubscriptionState;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Sends Web Push notifications (VAPID, RFC 8291) to the push subscriptions stored per user in
 * {@link PushSubscriptionService}. Browser-side scripts are in {@link WebPushClientScripts}.
 *
 * <p>Wired only when {@code vapid.public.key} and {@code vapid.private.key} are configured: the
 * keys in the base64url form of {@code npx web-push generate-vapid-keys}. {@code vapid.subject}
 * (a {@code mailto:} or https URL) defaults to {@code application.url}.
 */
@Service
@ConditionalOnProperty(name = {"vapid.public.key", "vapid.private.key"})
public class WebPushService {

    private static final Logger logger = LoggerFactory.getLogger(WebPushService.class);

    /**
     * A notification: its title, body text and the URL to open when it is clicked (may be null).
     */
    public record Message(String title, String body, String url) {
    }

    private final PushSubscriptionService pushSubscriptionService;

    private final String publicKey;

    private final com.interaso.webpush.WebPushService pushService;

    private final ObjectMapper mapper = new ObjectMapper();

    public WebPushService(PushSubscriptionService pushSubscriptionService,
            @Value("${vapid.public.key}") String publicKey,
            @Value("${vapid.private.key}") String privateKey,
            @Value("${vapid.subject:${application.url}}") String subject) {
        this.pushSubscriptionService = pushSubscriptionService;
        this.publicKey = publicKey;
        this.pushService = new com.interaso.webpush.WebPushService(subject,
                VapidKeys.fromUncompressedBytes(publicKey, privateKey));
    }

    /**
     * The VAPID public key, base64url encoded: the {@code applicationServerKey} a browser
     * subscribes with.
     */
    public String getPublicKey() {
        return publicKey;
    }

    /** Stores a subscription a browser reported (replacing any row with the same endpoint). */
    public void subscribe(PushSubscription subscription) {
        pushSubscriptionService.add(subscription);
    }

    /** Removes the stored rows of a subscription's endpoint. */
    public void unsubscribe(PushSubscription subscription) {
        pushSubscriptionService.remove(subscription);
    }

    /**
     * Sends the message to every subscription of the user. A subscription the push service reports
     * as gone is removed; a failure for one subscription is logged and the others are still sent.
     */
    public void sendNotificationToUser(Long userId, Message message) {
        String payload = payloadOf(message);
        for (PushSubscription subscription : pushSubscriptionService.findByUserId(userId)) {
            try {
                SubscriptionState state = pushService.send(payload, subscription.getEndpoint(),
                        subscription.getPublicKey(), subscription.getAuthSecret(), null, null, null);
                if (state == SubscriptionState.EXPIRED) {
                    logger.info("Push subscription of user {} has expired, removing endpoint {}", userId,
                            subscription.getEndpoint());
                    pushSubscriptionService.remove(subscription);
                }
            } catch (Exception e) {
                logger.warn("Failed to send push notification to user {} (endpoint {}): {}", userId,
                        subscription.getEndpoint(), e.getMessage(), e);
            }
        }
    }

    /**
     * The push payload the service worker shows: {@code {"title", "options": {"body", "data":
     * {"url"}}}}, the options being those of {@code showNotification}.
     */
    private String payloadOf(Message message) {
        ObjectNode payload = mapper.createObjectNode();
        payload.put("title", message.title());
        ObjectNode options = payload.putObject("options");
        options.put("body", message.body());
        options.putObject("data").put("url", message.url());
        return mapper.writeValueAsString(payload);
    }
}
