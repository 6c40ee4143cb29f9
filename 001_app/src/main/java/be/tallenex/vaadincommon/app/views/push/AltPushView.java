package be.tallenex.vaadincommon.app.views.push;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.data.PushSubscription;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.license.RequiresValidLicense;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.services.WebPushClientScripts;
import be.tallenex.vaadincommon.core.services.WebPushService;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

import jakarta.annotation.security.RolesAllowed;


/**
 * Open to USER and ADMIN roles and only with a valid license. The two buttons subscribe or
 * unsubscribe the current browser for web push.
 */
@Menu(order = 10, icon = "line-awesome/svg/list-solid.svg")
@Route("altpush")
@RolesAllowed({"USER", "ADMIN"})
@RequiresValidLicense
@JsModule("./web-push.ts")
public class AltPushView
        extends VerticalLayout
        implements WithDynamicTitle
{
    private final AuthenticatedUser authenticatedUser;
    private final WebPushService webPushService;

    public AltPushView(AuthenticatedUser authenticatedUser, WebPushService webPushService) {

        this.authenticatedUser = authenticatedUser;
        this.webPushService = webPushService;

        // Add buttons for enabling/disabling notifications
        Button enablePushButton = new Button("Enable Push Notifications",
                event -> registerPushSubscription());

        add(enablePushButton);

        Button disablePushButton = new Button("Disable Push Notifications",
                event -> unregisterPushSubscription());

        add(disablePushButton);
    }

    // Subscribes through the active service worker using the server's public key, then passes the
    // browser's subscription JSON to saveSubscriptionToBackend as the script's result, and lifts
    // this device's opt-out. This needs the page-level urlBase64ToUint8Array function of
    // web-push.ts. If the user denies permission, the promise rejects and nothing reaches the
    // server.
    private void registerPushSubscription() {
        UI.getCurrent().getPage().executeJs(
                "return navigator.serviceWorker.ready.then(reg => {" +
                "   return reg.pushManager.subscribe({" +
                "       userVisibleOnly: true," +
                "       applicationServerKey: urlBase64ToUint8Array('" + webPushService.getPublicKey() + "')" +
                "   }).then(sub => {" +
                "       localStorage.removeItem('" + WebPushClientScripts.OPT_OUT_STORAGE_KEY + "');" +
                "       return JSON.stringify(sub)" +
                "   });" +
                "});").then(String.class, (SerializableConsumer<String>) this::saveSubscriptionToBackend);
    }

    // Expects the JSON form of a browser PushSubscription: endpoint, keys.p256dh and keys.auth.
    // Requires a logged-in User; if no user is authenticated, Optional.get throws.
    private void saveSubscriptionToBackend(String subscriptionJson) {
        // Parse JSON and extract necessary fields (endpoint, p256dh, auth)
        JsonNode json = new ObjectMapper().readTree(subscriptionJson);
        String endpoint = json.get("endpoint").asString();
        JsonNode keys = json.get("keys");
        String publicKey = keys.get("p256dh").asString();
        String authSecret = keys.get("auth").asString();
        // Save these values to the backend

        User user = authenticatedUser.get().map(User.class::cast).get();

        webPushService.subscribe(new PushSubscription(user, endpoint, publicKey, authSecret));
    }

    // Marks this device as opted out (so WebPushClientScripts does not resubscribe it) and
    // unsubscribes in the browser first. The backend is told only when unsubscribe() resolves
    // true, so with no subscription or a failed unsubscribe the stored record stays.
    private void unregisterPushSubscription() {
        UI.getCurrent().getPage().executeJs(
                "localStorage.setItem('" + WebPushClientScripts.OPT_OUT_STORAGE_KEY + "', '1');" +
                "return navigator.serviceWorker.ready.then(registration => {" +
                "    return registration.pushManager.getSubscription().then(subscription => {" +
                "        if (subscription) {" +
                "            return subscription.unsubscribe().then(success => {" +
                "                if (success) {" +
                "                   return JSON.stringify(subscription)" +
                "                }" +
                "            }).catch(error => console.error('Error unsubscribing:', error));" +
                "        } else {" +
                "            console.log('No active push subscription found.');" +
                "        }" +
                "    });" +
                "});").then(String.class, (SerializableConsumer<String>) this::removeSubscriptionToBackend);
    }

    // Receives null when nothing was unsubscribed in the browser.
    private void removeSubscriptionToBackend(String subscriptionJson) {
        if (subscriptionJson == null) {
            return;
        }
        // Parse JSON and extract necessary fields (endpoint, p256dh, auth)
        JsonNode json = new ObjectMapper().readTree(subscriptionJson);
        String endpoint = json.get("endpoint").asString();
        JsonNode keys = json.get("keys");
        String publicKey = keys.get("p256dh").asString();
        String authSecret = keys.get("auth").asString();

        // Same precondition as on subscribe: a User must be logged in.
        User user = authenticatedUser.get().map(User.class::cast).get();

        webPushService.unsubscribe(new PushSubscription(user, endpoint, publicKey, authSecret));

    }



}
