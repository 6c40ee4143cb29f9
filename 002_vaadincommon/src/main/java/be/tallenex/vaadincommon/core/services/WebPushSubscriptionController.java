/*
 * Accepts a posted push subscription JSON for the signed-in user, hands it to
 * WebPushSubscriptionSync, and turns the result into an HTTP status. The bean exists only when
 * both VAPID key properties are set, so otherwise the endpoint is absent.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint the service worker calls to re-register a rotated push subscription for the signed-in user. Responds 401 without a signed-in user and
 * 400 when the subscription can't be stored.
 */
@RestController
@RequestMapping("/api/web-push")
@ConditionalOnProperty(name = {"vapid.public.key", "vapid.private.key"})
public class WebPushSubscriptionController {

    private static final Logger logger = LoggerFactory.getLogger(WebPushSubscriptionController.class);

    private final WebPushSubscriptionSync subscriptionSync;

    private final AuthenticatedUser authenticatedUser;

    public WebPushSubscriptionController(WebPushSubscriptionSync subscriptionSync, AuthenticatedUser authenticatedUser) {
        this.subscriptionSync = subscriptionSync;
        this.authenticatedUser = authenticatedUser;
    }

    // The raw body is passed through unparsed; parsing and validation happen in the sync
    // component.
    @PostMapping("/subscription")
    public ResponseEntity<Void> register(@RequestBody String subscriptionJson) {
        User user = authenticatedUser.get().orElse(null);
        if (user == null) {
            return ResponseEntity.status(401).build();
        }
        // A false result covers a blank body, a missing endpoint or key, and a storage failure,
        // and all of these are reported as 400.
        if (!subscriptionSync.register(user, subscriptionJson)) {
            return ResponseEntity.badRequest().build();
        }
        // Only the user ID is logged, not the subscription contents. Success answers 204 with no
        // body.
        logger.info("Service worker reported a rotated push subscription for user {}", user.getId());
        return ResponseEntity.noContent().build();
    }
}
