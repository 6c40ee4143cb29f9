package be.tallenex.vaadincommon.core.exceptions;

import be.tallenex.vaadincommon.core.email.ErrorRepetition;
import be.tallenex.vaadincommon.core.email.SuppressedError;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Decides which errors may be mailed and which ones are folded into a
 * repetition summary instead.
 * <p>
 * Two rules keep the mail volume bounded: a given error is mailed at most
 * once every {@link #PER_ERROR_WINDOW}, and no more than
 * {@link #MAX_MAILS_PER_HOUR} error mails are sent in total. Occurrences
 * inside either limit are not lost - they are counted and reported with the
 * next mail the error is allowed to send.
 * <p>
 * The throttle only decides; the mailing itself happens outside of it.
 */
@Component
public class ErrorMailThrottle {

    private static final Logger logger = LoggerFactory.getLogger(ErrorMailThrottle.class);

    /**
     * The window is half-open: an occurrence exactly PER_ERROR_WINDOW after the last mail may be
     * mailed again, because both checks use isAfter.
     */
    static final Duration PER_ERROR_WINDOW = Duration.ofMinutes(10);
    static final int MAX_MAILS_PER_HOUR = 30;

    private static final Duration HOUR = Duration.ofHours(1);
    /**
     * An error not seen for a day is dropped, along with any suppressed count it has not yet
     * reported.
     */
    private static final Duration FORGET_AFTER = Duration.ofDays(1);

    private final Clock clock;

    /**
     * HashMap and ArrayDeque are not thread-safe, so they are only touched inside the synchronized
     * public methods.
     */
    private final Map<String, ErrorState> errors = new HashMap<>();
    /**
     * Instants of mails sent in the last hour, appended in call order; its size is the hourly
     * count checked against MAX_MAILS_PER_HOUR.
     */
    private final Deque<Instant> recentMails = new ArrayDeque<>();

    public ErrorMailThrottle() {
        this(Clock.systemUTC());
    }

    /**
     * Takes a Clock so the windows can be driven by a fixed or offset clock.
     */
    ErrorMailThrottle(Clock clock) {
        this.clock = clock;
    }

    /**
     * Registers an error occurrence and reports whether it may be mailed.
     *
     * @return the repetitions folded in since the previous mail when the
     * error should be mailed, or empty when it must be suppressed.
     */
    public synchronized Optional<ErrorRepetition> tryAcquire(Throwable throwable) {
        Instant now = clock.instant();
        // Pruning comes first, so the hourly count and the per-error state reflect the current
        // instant.
        forgetOlderThan(now);

        String signature = signature(throwable);
        // Type name and origin come from the first occurrence; later occurrences only update
        // lastSeenAt and lastMessage.
        ErrorState state = errors.computeIfAbsent(signature,
                key -> new ErrorState(throwable.getClass().getName(), origin(throwable)));
        state.lastSeenAt = now;
        state.lastMessage = throwable.getMessage();

        // The per-error window is checked before the hourly budget, so a repeat inside the window
        // is only logged at debug level.
        if (state.lastMailAt != null && state.lastMailAt.plus(PER_ERROR_WINDOW).isAfter(now)) {
            state.suppressed++;
            logger.debug("Error mail suppressed, the same error was mailed less than {} ago: {}", PER_ERROR_WINDOW, signature);
            return Optional.empty();
        }

        if (recentMails.size() >= MAX_MAILS_PER_HOUR) {
            state.suppressed++;
            logger.warn("Error mail suppressed, already {} error mails in the last hour: {}", MAX_MAILS_PER_HOUR,
                    signature);
            return Optional.empty();
        }

        // Built before the reset so it carries the old count and previous mail time; both are 0
        // and null on the first mail of a signature.
        ErrorRepetition repetition = new ErrorRepetition(state.suppressed, state.lastMailAt);
        state.lastMailAt = now;
        state.suppressed = 0;
        recentMails.addLast(now);
        return Optional.of(repetition);
    }

    /**
     * Collects the occurrences that were folded into repetition counters and
     * whose cool-down has passed, so they can be reported in a summary.
     * Returns nothing when the hourly budget is already spent.
     */
    public synchronized List<SuppressedError> drainSummary() {
        Instant now = clock.instant();
        forgetOlderThan(now);
        // A whole summary uses one slot of the hourly budget, however many errors it lists.
        if (recentMails.size() >= MAX_MAILS_PER_HOUR) {
            return List.of();
        }

        List<SuppressedError> summary = new ArrayList<>();
        for (ErrorState state : errors.values()) {
            // lastMailAt is null for an error that was never mailed, for example one blocked only
            // by the hourly budget.
            boolean windowEnded = state.lastMailAt == null
                    || !state.lastMailAt.plus(PER_ERROR_WINDOW).isAfter(now);
            if (state.suppressed > 0 && windowEnded) {
                summary.add(new SuppressedError(state.errorType, state.origin, state.lastMessage,
                        new ErrorRepetition(state.suppressed, state.lastMailAt)));
                // Reporting in a summary restarts the window, so a new occurrence within 10
                // minutes is suppressed again.
                state.lastMailAt = now;
                state.suppressed = 0;
            }
        }
        if (!summary.isEmpty()) {
            recentMails.addLast(now);
        }
        return summary;
    }

    private void forgetOlderThan(Instant now) {
        errors.values().removeIf(state -> !state.lastSeenAt.plus(FORGET_AFTER).isAfter(now));
        // The loop stops at the first entry still inside the hour; this relies on entries being in
        // non-decreasing time order.
        while (!recentMails.isEmpty() && !recentMails.peekFirst().plus(HOUR).isAfter(now)) {
            recentMails.removeFirst();
        }
    }

    /**
     * Identifies an error by its type and throw site, so repeated occurrences
     * share one signature.
     */
    private static String signature(Throwable throwable) {
        return throwable.getClass().getName() + "@" + origin(throwable);
    }

    private static String origin(Throwable throwable) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        // With an empty stack trace the origin is "", so all such errors of one type share a
        // signature.
        return stackTrace.length > 0 ? stackTrace[0].toString() : "";
    }

    private static final class ErrorState {

        private final String errorType;
        private final String origin;
        private String lastMessage;
        private Instant lastMailAt;
        private Instant lastSeenAt;
        private int suppressed;

        private ErrorState(String errorType, String origin) {
            this.errorType = errorType;
            this.origin = origin;
        }
    }
}
