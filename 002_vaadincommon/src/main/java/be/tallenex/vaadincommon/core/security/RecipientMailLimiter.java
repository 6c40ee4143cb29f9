package be.tallenex.vaadincommon.core.security;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Enforces a maximum number of e-mails per recipient: at most one per hour and
 * {@link #MAX_PER_DAY} per day.
 */
@Component
public class RecipientMailLimiter {

    private static final Duration HOUR = Duration.ofHours(1);
    private static final Duration DAY = Duration.ofDays(1);
    private static final int MAX_PER_DAY = 3;

    private final Clock clock;

    /**
     * Per address (lowercase) the moments that it received e-mail, oldest first.
     * Entries older than a day are dropped on each call.
     */
    private final Map<String, Deque<Instant>> mailsPerAddress = new HashMap<>();

    @Autowired
    public RecipientMailLimiter() {
        this(Clock.systemUTC());
    }

    RecipientMailLimiter(Clock clock) {
        this.clock = clock;
    }

    /**
     * Records the shipment when the recipient still has room. Returns {@code true} when
     * the e-mail may be sent, {@code false} when it crosses the limit.
     */
    public synchronized boolean tryAcquire(String address) {
        Instant now = clock.instant();
        // All addresses are pruned on each call, so memory only holds addresses mailed within the
        // last day.
        mailsPerAddress.values().forEach(recipientMails -> forgetOlderThan(recipientMails, now.minus(DAY)));
        mailsPerAddress.values().removeIf(Collection::isEmpty);
        // Trimming and lowercasing make variants of one address share a limit. A null address uses
        // the "" key.
        String key = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
        Deque<Instant> mails = mailsPerAddress.computeIfAbsent(key, k -> new ArrayDeque<>());
        // A mail at 09:00 refuses others until 10:00, which is allowed because 09:00 is not after
        // the cutoff. After three mails, the next one waits until the oldest is a full day old.
        boolean sentWithinTheHour = !mails.isEmpty() && mails.peekLast().isAfter(now.minus(HOUR));
        if (sentWithinTheHour || mails.size() >= MAX_PER_DAY) {
            return false;
        }
        mails.addLast(now);
        return true;
    }

    private static void forgetOlderThan(Deque<Instant> mails, Instant cutoff) {
        while (!mails.isEmpty() && !mails.peekFirst().isAfter(cutoff)) {
            mails.removeFirst();
        }
    }
}
