/*
 * Each test creates its own user, and the first two open their own LocalPushEndpoint, so every
 * queued request belongs to that test. Subscriptions go in through WebPushSubscriptionSync,
 * messages go out through WebPushService, and the stored state is read back with
 * PushSubscriptionService.findByUserId. The last test calls the HTTP endpoint through MockMvc with
 * the real Spring Security filter chain, so sign-in is enforced as it is for a browser.
 */
package be.tallenex.vaadincommon.app.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import be.tallenex.vaadincommon.app.AppTestBase;
import be.tallenex.vaadincommon.app.services.LocalPushEndpoint.Device;
import be.tallenex.vaadincommon.app.services.LocalPushEndpoint.Received;
import be.tallenex.vaadincommon.core.data.PushSubscription;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserRepository;
import be.tallenex.vaadincommon.core.services.PushSubscriptionService;
import be.tallenex.vaadincommon.core.services.WebPushService;
import be.tallenex.vaadincommon.core.services.WebPushSubscriptionSync;

import java.util.List;
import java.util.UUID;

import jakarta.servlet.Filter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * A browser's push subscription is stored, a message to its user reaches the push
 * service encrypted for that browser, and unsubscribing removes it; a subscription the push service
 * reports gone is dropped while the user's others still get the message; the service worker's
 * POST /api/web-push/subscription stores a rotated subscription for the signed-in user only.
 */
class WebPushServiceTest extends AppTestBase {

    @Autowired
    WebPushService webPushService;
    @Autowired
    WebPushSubscriptionSync subscriptionSync;
    @Autowired
    PushSubscriptionService subscriptions;
    @Autowired
    UserRepository users;
    @Autowired
    WebApplicationContext context;
    /**
     * The chain is looked up by its bean name and added to MockMvc, so the 401 below comes from
     * security and not from the controller.
     */
    @Autowired
    @Qualifier("springSecurityFilterChain")
    Filter springSecurityFilterChain;

    @Test
    void subscribeSendAndUnsubscribe() throws Exception {
        User user = newUser();
        try (LocalPushEndpoint pushService = new LocalPushEndpoint()) {
            Device browser = pushService.device(false);
            // A complete subscription makes register return true, and exactly its endpoint is
            // stored for the user.
            assertThat(subscriptionSync.register(user, browser.subscriptionJson())).isTrue();
            assertThat(endpointsOf(user)).containsExactly(browser.endpoint());

            // The url given here should come back under options.data.url in the decrypted payload.
            webPushService.sendNotificationToUser(user.getId(), new WebPushService.Message("Hello", "A body", "/altpush"));

            Received push = pushService.next(10_000);
            assertThat(push).isNotNull();
            assertThat(push.contentEncoding()).isEqualTo("aes128gcm");
            // The request must use the aes128gcm encoding and carry a VAPID Authorization header
            // holding the service's public key after k=.
            assertThat(push.authorization()).startsWith("vapid ").contains("k=" + webPushService.getPublicKey());
            // Decryption uses the device's private key and auth secret, so it succeeds only if the
            // service encrypted the message for this subscription.
            JsonNode shown = JsonMapper.shared().readTree(browser.decrypt(push.body()));
            assertThat(shown.path("title").asString()).isEqualTo("Hello");
            assertThat(shown.path("options").path("body").asString()).isEqualTo("A body");
            assertThat(shown.path("options").path("data").path("url").asString()).isEqualTo("/altpush");

            // A newly built PushSubscription with the same endpoint and keys is enough to remove
            // the stored one.
            webPushService.unsubscribe(new PushSubscription(user, browser.endpoint(), browser.p256dh(), browser.auth()));
            assertThat(endpointsOf(user)).isEmpty();
        }
    }

    @Test
    void goneSubscriptionIsDroppedAndIncompleteOneRefused() throws Exception {
        User user = newUser();
        try (LocalPushEndpoint pushService = new LocalPushEndpoint()) {
            // This device's endpoint path starts with "/push/gone-", so the push service answers
            // 410 to it.
            Device gone = pushService.device(true);
            Device live = pushService.device(false);
            subscriptionSync.register(user, gone.subscriptionJson());
            subscriptionSync.register(user, live.subscriptionJson());
            // The keys object is empty, with no p256dh and no auth, so register returns false. The
            // "-2" suffix keeps this endpoint distinct from the live one.
            assertThat(subscriptionSync.register(user, "{\"endpoint\":\"" + live.endpoint() + "-2\",\"keys\":{}}")).isFalse();

            webPushService.sendNotificationToUser(user.getId(), new WebPushService.Message("Hi", "Body", null));

            // Both stored subscriptions are tried, in either order. If next returns null after its
            // timeout, path() throws and the test fails.
            assertThat(List.of(pushService.next(10_000).path(), pushService.next(10_000).path()))
                    .containsExactlyInAnyOrder(path(gone), path(live));
            // The 410 removed the gone subscription, and the incomplete one was never stored, so
            // only the live endpoint is left.
            assertThat(endpointsOf(user)).containsExactly(live.endpoint());
        }
    }

    @Test
    void serviceWorkerReportsARotatedSubscriptionForTheSignedInUserOnly() throws Exception {
        User user = newUser();
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(springSecurityFilterChain).build();
        MockHttpSession signedIn = new MockHttpSession();
        // Stores an authenticated context in the session under the key
        // HttpSessionSecurityContextRepository reads, which signs the user in without a sign-in
        // flow. The username matches the saved user, so the endpoint can attach the subscription
        // to that user.
        signedIn.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY,
                new SecurityContextImpl(UsernamePasswordAuthenticationToken.authenticated(
                        org.springframework.security.core.userdetails.User.withUsername(user.getUsername())
                                .password("unused").roles("USER").build(), null, List.of())));
        // No request is made to this endpoint in this test. The user id in the path keeps it
        // unique across users.
        String endpoint = "http://127.0.0.1:9/push/rotated-" + user.getId();
        String subscription = "{\"endpoint\":\"" + endpoint + "\",\"keys\":{\"p256dh\":\"key\",\"auth\":\"secret\"}}";

        // Without the signed-in session the request is refused with 401.
        mvc.perform(post("/api/web-push/subscription").contentType(MediaType.APPLICATION_JSON).content(subscription))
                .andExpect(status().isUnauthorized());
        // Signed in but without keys, the subscription is refused with 400, and the next line
        // shows that neither refused request stored anything.
        mvc.perform(post("/api/web-push/subscription").session(signedIn).contentType(MediaType.APPLICATION_JSON)
                .content("{\"endpoint\":\"" + endpoint + "\"}")).andExpect(status().isBadRequest());
        assertThat(endpointsOf(user)).isEmpty();

        // A complete subscription from the signed-in user is answered with 204 and stored for that
        // user.
        mvc.perform(post("/api/web-push/subscription").session(signedIn).contentType(MediaType.APPLICATION_JSON)
                .content(subscription)).andExpect(status().isNoContent());
        assertThat(endpointsOf(user)).containsExactly(endpoint);
    }

    /**
     * A random username and email for each test avoid clashes in a database the tests share.
     */
    private User newUser() {
        String run = UUID.randomUUID().toString();
        User user = new User("push-" + run);
        user.setEmail("push-" + run + "@example.test");
        return users.save(user);
    }

    private List<String> endpointsOf(User user) {
        return subscriptions.findByUserId(user.getId()).stream().map(PushSubscription::getEndpoint).toList();
    }

    private static String path(Device device) {
        return device.endpoint().substring(device.endpoint().indexOf("/push/"));
    }
}
