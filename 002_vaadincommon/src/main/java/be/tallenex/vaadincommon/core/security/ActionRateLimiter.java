package be.tallenex.vaadincommon.core.security;

import com.vaadin.flow.server.VaadinSession;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * In-memory, per-key sliding-window rate limiter. State lives in the application
 * instance, so limits apply per instance only.
 *
 * <p>Disabled by default; opted in via {@code security.rate-limit.enabled}.
 */
@Component
public class ActionRateLimiter {

    /**
     * When the tracked-key map grows past this size, stale entries are evicted (O(n)),
     * which bounds memory without making the common tryAcquire path O(n).
     */
    static final int SWEEP_THRESHOLD = 1_000;

    /**
     * When false, tryAcquire always allows and records nothing.
     */
    private final boolean enabled;
    private final int maxAttempts;
    private final long windowMillis;
    private final LongSupplier clock;

    private final Map<String, Deque<Long>> attemptsByKey = new ConcurrentHashMap<>();

    @Autowired
    public ActionRateLimiter(@Value("${security.rate-limit.enabled:false}") boolean enabled,
                             @Value("${security.rate-limit.max-attempts:5}") int maxAttempts,
                             @Value("${security.rate-limit.window-minutes:15}") int windowMinutes) {
        this(enabled, maxAttempts, windowMinutes, System::currentTimeMillis);
    }

    ActionRateLimiter(boolean enabled, int maxAttempts, int windowMinutes, LongSupplier clock) {
        this.enabled = enabled;
        this.maxAttempts = maxAttempts;
        // For example, the default 15 minutes gives 900,000 ms. The long literal keeps large
        // minute values from overflowing int.
        this.windowMillis = windowMinutes * 60_000L;
        this.clock = clock;
    }

    /**
     * Records an attempt for {@code key} and reports whether it is within the limit.
     *
     * @return {@code true} if the attempt is allowed (and recorded), {@code false} if the
     *         caller should reject the operation as too frequent.
     */
    public boolean tryAcquire(String key) {
        if (!enabled) {
            return true;
        }
        long now = clock.getAsLong();
        // Attempts older than cutoff no longer count. With the defaults, a sixth attempt within 15
        // minutes is rejected.
        long cutoff = now - windowMillis;
        // A full sweep only runs once the map grows past SWEEP_THRESHOLD
        if (attemptsByKey.size() > SWEEP_THRESHOLD) {
            sweepStaleEntries(cutoff);
        }
        Deque<Long> attempts = attemptsByKey.computeIfAbsent(key, unused -> new ArrayDeque<>());
        // The deque itself is the lock because ArrayDeque is not thread-safe.
        synchronized (attempts) {
            if (attemptsByKey.get(key) != attempts) {
                // A sweep removed this deque before it was locked; use the current one instead.
                return tryAcquire(key);
            }
            while (!attempts.isEmpty() && attempts.peekFirst() < cutoff) {
                attempts.pollFirst();
            }
            // Rejected attempts are not recorded, so rejections do not extend the window. A
            // maxAttempts of 0 or less rejects everything.
            if (attempts.size() >= maxAttempts) {
                return false;
            }
            attempts.addLast(now);
            return true;
        }
    }

    /**
     * A per-action key combined with the client's browser address, or "unknown" when no
     * address is available.
     */
    public static String clientKey(String action) {
        VaadinSession session = VaadinSession.getCurrent();
        String address = (session == null || session.getBrowser() == null
                || session.getBrowser().getAddress() == null)
                ? "unknown" : session.getBrowser().getAddress();
        // Separate actions from one address get separate limits, and all clients without an
        // address share one key.
        return action + ":" + address;
    }

    /** Number of keys currently tracked. Visible for tests. */
    int trackedKeyCount() {
        return attemptsByKey.size();
    }

    /**
     * Drops keys whose newest attempt is before cutoff, or whose deque is empty. Locking matches
     * tryAcquire.
     */
    private void sweepStaleEntries(long cutoff) {
        for (String key : attemptsByKey.keySet()) {
            attemptsByKey.computeIfPresent(key, (unused, attempts) -> {
                synchronized (attempts) {
                    Long newest = attempts.peekLast();
                    return newest == null || newest < cutoff ? null : attempts;
                }
            });
        }
    }
}
