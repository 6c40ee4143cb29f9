package be.tallenex.vaadincommon.core.environment;

import java.util.Arrays;
import java.util.Locale;

/**
 * What happens with outgoing e-mail when the runtime environment is not production, configured through
 * {@code application.mail.intercept-mode}.
 */
public enum MailInterceptMode {
    /**
     * Redirect every e-mail to {@code application.mail.intercept-address} (the default).
     */
    REDIRECT,
    /**
     * Discard e-mail entirely: the message is logged, nothing is delivered anywhere.
     */
    DISCARD;

    /**
     * Null or blank means REDIRECT. Matching ignores case and surrounding spaces, so " discard "
     * gives DISCARD. Any other value fails startup and lists the accepted modes.
     */
    static MailInterceptMode parse(String value) {
        String normalised = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if (normalised.isEmpty()) {
            return REDIRECT;
        }
        try {
            return MailInterceptMode.valueOf(normalised);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Property 'application.mail.intercept-mode' must be one of "
                    + Arrays.toString(MailInterceptMode.values()) + ", not '" + value + "'.");
        }
    }
}
