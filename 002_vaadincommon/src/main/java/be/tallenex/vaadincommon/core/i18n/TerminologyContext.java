package be.tallenex.vaadincommon.core.i18n;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Propagates the terminology profile along the {@link SimpleI18NProvider} translation chain so
 * that profile specific bundles (see {@link SimpleI18NProvider#setTerminologyProfileResolver
 * setTerminologyProfileResolver}) can be selected.
 *
 * <p>Resolution order:</p>
 * <ol>
 *   <li>an explicit profile pushed via {@link #runFor(String, Runnable) runFor(...)}/{@link
 *   #callFor(String, Supplier) callFor(...)};</li>
 *   <li>otherwise the profile resolved by the supplied {@link TerminologyProfileResolver}.</li>
 * </ol>
 *
 * <pre>{@code
 * TerminologyContext.runFor(profile, () -> {
 *     label.setText(getTranslation("some.key"));
 * });
 * }</pre>
 *
 * <p>Both entry points run synchronously on the current thread and restore the previous explicit
 * profile afterwards; an async continuation has to be wrapped (or its profile pushed) again.</p>
 */
public final class TerminologyContext {

    private static final Logger log = LoggerFactory.getLogger(TerminologyContext.class);

    /**
     * Explicit override set by {@link #runFor(String, Runnable) runFor(...)}/{@link #callFor(String,
     * Supplier) callFor(...)}. {@code null} means "no explicit profile" (use the resolver); a held
     * {@link Optional} is the pushed profile (possibly empty = default bundles).
     */
    private static final ThreadLocal<Optional<String>> EXPLICIT = new ThreadLocal<>();

    private TerminologyContext() {
        // static utility
    }

    /**
     * Translates a unit of work under the given explicit terminology profile.
     *
     * @param profile the terminology profile, blank/{@code null} = default bundles
     * @param work    the unit of work
     */
    public static void runFor(String profile, Runnable work) {
        callFor(profile, () -> {
            // Returns null only to fit the Runnable into callFor's Supplier.
            work.run();
            return null;
        });
    }

    /**
     * Computes a value under the given explicit terminology profile.
     *
     * @param profile the terminology profile, blank/{@code null} = default bundles
     * @param work    the unit of work
     * @param <T>     the result type
     * @return the value produced by {@code work}
     */
    public static <T> T callFor(String profile, Supplier<T> work) {
        // The previous value is kept so nested calls restore the outer profile instead of clearing
        // it.
        Optional<String> previous = EXPLICIT.get();
        // A blank or null profile becomes an empty Optional, which still overrides the resolver
        // and forces the default bundles.
        EXPLICIT.set(normalize(Optional.ofNullable(profile)));
        try {
            return work.get();
        } finally {
            // restore the enclosing explicit profile, or clear it when there was none
            if (previous == null) {
                // The entry is removed rather than set to null, so no value stays behind on a
                // reused thread.
                EXPLICIT.remove();
            } else {
                EXPLICIT.set(previous);
            }
        }
    }

    /**
     * The profile that applies to the current translation right now.
     *
     * @param resolver resolver for the default profile; ignored when an explicit profile has been
     *                 pushed
     * @return the profile, or empty for the default bundles; empty also when the resolver
     *         fails (logged) so translation never breaks
     */
    public static Optional<String> activeProfile(TerminologyProfileResolver resolver) {
        Optional<String> explicit = EXPLICIT.get();
        if (explicit != null) {
            // Returned as is, even when empty; the resolver is not consulted.
            return explicit;
        }
        try {
            Optional<String> resolved = resolver.resolveProfile();
            // A null result from the resolver counts as empty; a value is trimmed, so " tallenex "
            // becomes "tallenex" and "  " becomes empty.
            return resolved == null ? Optional.empty() : normalize(resolved);
        } catch (RuntimeException e) {
            log.debug("Terminology profile could not be resolved; translating without one", e);
            // Only RuntimeException is caught; Errors thrown by the resolver still propagate.
            return Optional.empty();
        }
    }

    private static Optional<String> normalize(Optional<String> profile) {
        return profile.map(String::trim).filter(p -> !p.isEmpty());
    }
}
