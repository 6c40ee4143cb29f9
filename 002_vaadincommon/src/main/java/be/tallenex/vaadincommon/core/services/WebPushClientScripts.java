package be.tallenex.vaadincommon.core.services;

/**
 * Browser-side Web Push scripts, kept next to {@link WebPushService}.
 */
public final class WebPushClientScripts {

    /**
     * localStorage key that, when set to {@code '1'}, marks this device as opted out and blocks the automatic resubscription done by
     * {@link #ENSURE_SUBSCRIPTION_JS}.
     */
    public static final String OPT_OUT_STORAGE_KEY = "tallenex.webpush.optOut";

    /**
     * Holds constants only. The script goes through formatted(), so its literal percent signs are
     * written %% and the one %s receives the opt-out key. The base64url key in $0 is padded to a
     * multiple of four before decoding: a key of 87 characters gets (4 - 87 % 4) % 4 = 1 '='. Any
     * error resolves to null instead of rejecting.
     */
    private WebPushClientScripts() {
    }

    /**
     * Returns this device's push subscription as a JSON string (or {@code null}). When there is none, it subscribes with the public key passed as
     * {@code $0}, but only if notification permission is already granted and the device is not opted out. It also requests persistent storage.
     */
    public static final String ENSURE_SUBSCRIPTION_JS = """
            return (async () => {
              const OPT_OUT_KEY = '%s';
              const toApplicationServerKey = (b64) => {
                const padded = b64 + '='.repeat((4 - (b64.length %% 4)) %% 4);
                const raw = atob(padded.replace(/-/g, '+').replace(/_/g, '/'));
                const bytes = new Uint8Array(raw.length);
                for (let i = 0; i < raw.length; i++) bytes[i] = raw.charCodeAt(i);
                return bytes;
              };
              try {
                if (!navigator.serviceWorker || !('PushManager' in window)) return null;
                const registration = await navigator.serviceWorker.getRegistration();
                if (!registration) return null;
                let subscription = await registration.pushManager.getSubscription();
                if (!subscription
                    && $0
                    && typeof Notification !== 'undefined'
                    && Notification.permission === 'granted'
                    && localStorage.getItem(OPT_OUT_KEY) !== '1') {
                  subscription = await registration.pushManager.subscribe({
                    userVisibleOnly: true,
                    applicationServerKey: toApplicationServerKey($0)
                  });
                }
                if (subscription && navigator.storage && navigator.storage.persist
                    && !(await navigator.storage.persisted())) {
                  navigator.storage.persist().catch(() => {});
                }
                return subscription ? JSON.stringify(subscription) : null;
              } catch (e) {
                return null;
              }
            })();
            """.formatted(OPT_OUT_STORAGE_KEY);
}
