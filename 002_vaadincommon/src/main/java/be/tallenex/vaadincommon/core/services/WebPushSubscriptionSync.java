package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.PushSubscription;
import be.tallenex.vaadincommon.core.data.User;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Shared sync logic: stores a subscription the user's device reports. Used by {@link WebPushSyncInitListener} and
 * {@link WebPushSubscriptionController}.
 */
@Component
@ConditionalOnProperty(name = {"vapid.public.key", "vapid.private.key"})
public class WebPushSubscriptionSync {

    private static final Logger logger = LoggerFactory.getLogger(WebPushSubscriptionSync.class);

    private final WebPushService webPushService;

    private final ObjectMapper mapper = new ObjectMapper();

    public WebPushSubscriptionSync(WebPushService webPushService) {
        this.webPushService = webPushService;
    }

    /**
     * Parses a {@code PushSubscription.toJSON()} string and stores it for the given user. Returns {@code false} if the payload is blank, has a
     * missing endpoint/keys or could not be stored — the caller maps that to the appropriate response.
     */
    public boolean register(User user, String subscriptionJson) {
        // Null user and blank payloads are rejected before any parsing.
        if (user == null || subscriptionJson == null || subscriptionJson.isBlank()) {
            return false;
        }
        try {
            JsonNode node = mapper.readTree(subscriptionJson);
            // path() with asText(null) yields null for an absent field and for a JSON null. An
            // empty string still passes the check below.
            String endpoint = node.path("endpoint").asText(null);
            String p256dh = node.path("keys").path("p256dh").asText(null);
            String auth = node.path("keys").path("auth").asText(null);
            if (endpoint == null || p256dh == null || auth == null) {
                logger.warn("Incomplete push subscription reported for user {} — not stored", user.getId());
                return false;
            }
            webPushService.subscribe(new PushSubscription(user, endpoint, p256dh, auth));
            return true;
        } catch (Exception e) {
            logger.warn("Failed to store push subscription for user {}: {}", user.getId(), e.getMessage(), e);
            return false;
        }
    }
}
