package be.tallenex.vaadincommon.core.email;

import java.time.Instant;

/**
 * How often the reported error occurred since the previous error mail about it.
 *
 * @param timesSinceLastMail repetitions since the last mail; 0 when not repeated
 * @param lastMailAt         when the previous mail about this error was sent, or {@code null}
 *                           when there is none to refer to
 */
public record ErrorRepetition(int timesSinceLastMail, Instant lastMailAt) {

    /**
     * A zero count with no timestamp, so repeated() is false and no repetition text appears.
     */
    public static final ErrorRepetition NONE = new ErrorRepetition(0, null);

    /**
     * Zero, and any negative count, both mean not repeated.
     */
    public boolean repeated() {
        return timesSinceLastMail > 0;
    }
}
