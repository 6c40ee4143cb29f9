package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterListener;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.io.Serializable;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Web-push sync that runs inside the Vaadin UI. Each new UI gets a {@code BeforeEnterListener} that, on the first navigation with a signed-in
 * user, runs {@link WebPushClientScripts#ENSURE_SUBSCRIPTION_JS} via {@code UI.getPage().executeJs} and hands the reported subscription to
 * {@link WebPushSubscriptionSync#register}.
 *
 * <p>Wired only when {@code vapid.*} is configured.
 */
@Component
@ConditionalOnProperty(name = {"vapid.public.key", "vapid.private.key"})
public class WebPushSyncInitListener implements VaadinServiceInitListener {

    private static final Logger logger = LoggerFactory.getLogger(WebPushSyncInitListener.class);

    private final WebPushService webPushService;

    private final WebPushSubscriptionSync subscriptionSync;

    private final AuthenticatedUser authenticatedUser;

    public WebPushSyncInitListener(WebPushService webPushService, WebPushSubscriptionSync subscriptionSync,
            AuthenticatedUser authenticatedUser) {
        this.webPushService = webPushService;
        this.subscriptionSync = subscriptionSync;
        this.authenticatedUser = authenticatedUser;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        event.getSource().addUIInitListener(uiEvent -> {
            UI ui = uiEvent.getUI();
            // Each UI, one per browser tab, gets its own listener and so syncs once.
            ui.addBeforeEnterListener(new OneShotSync(ui));
        });
    }

    /** Syncs the device's current PushSubscription back to the server once per UI. */
    private class OneShotSync implements BeforeEnterListener {

        private final UI ui;

        private boolean fired = false;

        OneShotSync(UI ui) {
            this.ui = ui;
        }

        @Override
        public void beforeEnter(BeforeEnterEvent event) {
            if (fired) {
                return;
            }
            Optional<User> userOpt = authenticatedUser.get();
            if (userOpt.isEmpty()) {
                return; // no signed-in user — retried on the next navigation
            }
            // Set before the asynchronous call so that navigations during the round trip do not
            // issue the script again. An empty result is not retried within this UI.
            fired = true;
            // Captured now so the asynchronous reply can be matched against whoever is signed in
            // when it arrives.
            Long userId = userOpt.get().getId();
            // The public key is passed as $0 to the script.
            ui.getPage().executeJs(WebPushClientScripts.ENSURE_SUBSCRIPTION_JS, webPushService.getPublicKey())
                    .then(String.class, (SerializableConsumer<String>) subJson -> handleSync(userId, subJson));
        }
    }

    private void handleSync(Long userId, String subJson) {
        // The script returns null for every failure case and for a missing subscription.
        if (subJson == null || subJson.isBlank()) {
            // Permission never granted / opted out / browser lacks support — nothing to report.
            logger.debug("No push subscription available on device for user {}", userId);
            return;
        }
        User user = authenticatedUser.get().orElse(null);
        // The reply arrives in a later request, so the signed-in user is checked again.
        if (user == null || !userId.equals(user.getId())) {
            return; // user logged out (or changed) since the script was issued
        }
        subscriptionSync.register(user, subJson);
    }
}
