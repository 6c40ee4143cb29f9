package be.tallenex.vaadincommon.core.security;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Keeps track of failed login attempts in memory and temporarily blocks a username or an
 * IP address when there are too many of them within the configured window.
 * <p>
 * Two levels are kept:
 * <ul>
 *   <li>per username: blocks guessing against a single account from many addresses;</li>
 *   <li>per IP address: blocks a single address that tries many accounts.</li>
 * </ul>
 */
@Component
public class LoginAttemptService {

    /**
     * What counting one failed attempt decided: whether the attempt caused the username
     * or the address to be blocked.
     */
    public record FailureOutcome(boolean usernameBlocked, boolean ipBlocked) {
    }

    private final boolean enabled;
    private final int maxFailuresPerUsername;
    private final int maxFailuresPerIp;
    private final Duration window;
    private final Clock clock;

    /**
     * These are plain HashMaps. Every access goes through this instance's synchronized methods,
     * and Counter is only used from inside them.
     */
    private final Map<String, Counter> byUsername = new HashMap<>();
    private final Map<String, Counter> byIp = new HashMap<>();

    @Autowired
    public LoginAttemptService(@Value("${security.login-throttle.enabled:true}") boolean enabled,
                               @Value("${security.login-throttle.max-failures-per-username:10}") int maxFailuresPerUsername,
                               @Value("${security.login-throttle.max-failures-per-ip:30}") int maxFailuresPerIp,
                               @Value("${security.login-throttle.window-minutes:15}") int windowMinutes) {
        this(enabled, maxFailuresPerUsername, maxFailuresPerIp, windowMinutes, Clock.systemUTC());
    }

    LoginAttemptService(boolean enabled,
                        int maxFailuresPerUsername,
                        int maxFailuresPerIp,
                        int windowMinutes,
                        Clock clock) {
        this.enabled = enabled;
        this.maxFailuresPerUsername = maxFailuresPerUsername;
        this.maxFailuresPerIp = maxFailuresPerIp;
        // The same duration is both the counting window and the length of a block.
        this.window = Duration.ofMinutes(windowMinutes);
        this.clock = clock;
    }

    /**
     * Records a failed login attempt and reports whether the username or IP address became blocked.
     */
    public synchronized FailureOutcome recordFailure(String username, String ip) {
        if (!enabled) {
            return new FailureOutcome(false, false);
        }
        Instant now = clock.instant();
        // Pruning on each failure keeps the maps limited to recent activity. isBlocked and
        // recordSuccess do not prune.
        forgetExpired(now);
        // A null username becomes "", so all failures without a name share one counter.
        boolean usernameBlocked = counter(byUsername, normalize(username)).fail(now, maxFailuresPerUsername);
        // Without an address, only the username is counted.
        boolean ipBlocked = ip != null && counter(byIp, ip).fail(now, maxFailuresPerIp);
        return new FailureOutcome(usernameBlocked, ipBlocked);
    }

    /**
     * Resets the counter for this username after a successful login.
     */
    public synchronized void recordSuccess(String username) {
        // Only the username counter is cleared. The IP counter keeps its failures, so one address
        // cannot reset its own count by logging in once.
        byUsername.remove(normalize(username));
    }

    /**
     * Determines whether logging in would be rejected right now for this username or this IP address.
     */
    public synchronized boolean isBlocked(String username, String ip) {
        if (!enabled) {
            return false;
        }
        Instant now = clock.instant();
        return isBlocked(byUsername.get(normalize(username)), now)
                || (ip != null && isBlocked(byIp.get(ip), now));
    }

    /**
     * The moment until which the block for this username is in effect, empty if the
     * username is not (or no longer) blocked.
     */
    public synchronized Optional<Instant> usernameBlockedUntil(String username) {
        Counter counter = byUsername.get(normalize(username));
        // counter is non-null here, because isBlocked returned true.
        return isBlocked(counter, clock.instant()) ? Optional.of(counter.blockedUntil) : Optional.empty();
    }

    /**
     * Lifts the block for this username right away. The counter restarts from zero.
     */
    public synchronized void unblock(String username) {
        byUsername.remove(normalize(username));
    }

    private Counter counter(Map<String, Counter> counters, String key) {
        // Counter is an inner class, so it reads the enclosing service's window.
        return counters.computeIfAbsent(key, k -> new Counter());
    }

    private static boolean isBlocked(Counter counter, Instant now) {
        return counter != null && counter.blockedUntil != null && counter.blockedUntil.isAfter(now);
    }

    private void forgetExpired(Instant now) {
        Instant cutoff = now.minus(window);
        // A counter is stale when it has no failure inside the window and no running block. A
        // counter that is still serving a block survives until the block ends.
        byUsername.values().removeIf(counter -> counter.isStale(cutoff, now));
        byIp.values().removeIf(counter -> counter.isStale(cutoff, now));
    }

    private static String normalize(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }

    private final class Counter {

        private final Deque<Instant> failures = new ArrayDeque<>();
        private Instant blockedUntil;

        boolean fail(Instant now, int max) {
            // Failures while already blocked are not counted, so the block is not extended.
            if (isBlocked(this, now)) {
                return false;
            }
            Instant cutoff = now.minus(window);
            // Failures at or before the cutoff drop out. With a 15-minute window, failures at
            // minutes 0 and 10 and a new one at minute 15 leave two, because minute 0 is not after
            // the cutoff.
            while (!failures.isEmpty() && !failures.peekFirst().isAfter(cutoff)) {
                failures.removeFirst();
            }
            failures.addLast(now);
            // With a max of 10, the tenth failure inside the window blocks. A max of 1 or less
            // blocks on the first failure. Clearing the list makes counting restart from zero
            // after the block.
            if (failures.size() >= max) {
                failures.clear();
                // With the default 15 minutes, the block ends 15 minutes after the blocking
                // failure.
                blockedUntil = now.plus(window);
                return true;
            }
            return false;
        }

        boolean isStale(Instant cutoff, Instant now) {
            boolean noRecentFailures = failures.isEmpty() || !failures.peekLast().isAfter(cutoff);
            return noRecentFailures && !isBlocked(this, now);
        }
    }
}
