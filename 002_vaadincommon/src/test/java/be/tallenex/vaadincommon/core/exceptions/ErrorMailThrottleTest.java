/*
 * Drives ErrorMailThrottle through a clock that reads the mutable field now, so each test moves
 * time by reassigning now instead of waiting.
 */
package be.tallenex.vaadincommon.core.exceptions;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.email.SuppressedError;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

/**
 * The error-mail throttle — one mail per error per window, an hourly cap, and the
 * summary of what was held back.
 */
class ErrorMailThrottleTest {

    private Instant now = Instant.parse("2026-01-01T10:00:00Z");

    private final ErrorMailThrottle throttle = new ErrorMailThrottle(new Clock() {
        @Override public ZoneOffset getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(java.time.ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    });

    private static RuntimeException error(String message) {
        return new IllegalStateException(message);
    }

    @Test
    void anErrorIsMailedOncePerWindowAndItsRepeatsAreCountedIntoTheNextMailOrTheSummary() {
        RuntimeException first = error("a");
        // The first failure is mailed and marked as not repeated; the two identical calls right
        // after are held back and do not reach the summary yet.
        assertThat(throttle.tryAcquire(first)).get().satisfies(r -> assertThat(r.repeated()).isFalse());
        assertThat(throttle.tryAcquire(first)).isEmpty();
        assertThat(throttle.tryAcquire(first)).isEmpty();
        assertThat(throttle.drainSummary()).isEmpty();

        // Once a full window has passed, the summary lists the error once, with its two held-back
        // repeats and its last message; draining clears it, so the next drain is empty.
        now = now.plus(ErrorMailThrottle.PER_ERROR_WINDOW);
        assertThat(throttle.drainSummary()).singleElement().satisfies((SuppressedError s) -> {
            assertThat(s.repetition().timesSinceLastMail()).isEqualTo(2);
            assertThat(s.lastMessage()).isEqualTo("a");
        });
        assertThat(throttle.drainSummary()).isEmpty();

        // After the summary, a repeat within the window is held back again; a window later the
        // error is mailed, and its count of 1 covers only that one repeat.
        assertThat(throttle.tryAcquire(first)).isEmpty();
        now = now.plus(ErrorMailThrottle.PER_ERROR_WINDOW);
        assertThat(throttle.tryAcquire(first)).get().satisfies(r -> assertThat(r.timesSinceLastMail()).isEqualTo(1));
    }

    @Test
    void noMoreThanTheHourlyCapOfDifferentErrorsIsMailed() {
        int mailed = 0;
        for (int i = 0; i < ErrorMailThrottle.MAX_MAILS_PER_HOUR + 5; i++) {
            RuntimeException distinct = error("e" + i);
            // A distinct message and stack frame for each error keep the throttle from treating
            // them as repeats of a single error.
            distinct.setStackTrace(new StackTraceElement[] {new StackTraceElement("C", "m" + i, "C.java", i)});
            if (throttle.tryAcquire(distinct).isPresent()) {
                mailed++;
            }
        }
        assertThat(mailed).isEqualTo(ErrorMailThrottle.MAX_MAILS_PER_HOUR);
        assertThat(throttle.drainSummary()).isEmpty();

        // The five errors over the hourly cap reach the summary only once an hour has passed.
        now = now.plus(Duration.ofHours(1));
        assertThat(throttle.drainSummary()).hasSize(5);
    }
}
