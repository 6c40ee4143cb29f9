package be.tallenex.vaadincommon.core.i18n;

import java.util.Optional;

/**
 * Resolves the terminology profile that applies when no explicit profile has been pushed via
 * {@link TerminologyContext#runFor(String, Runnable) TerminologyContext.runFor(...)}. Implemented by the
 * consuming application.
 */
@FunctionalInterface
public interface TerminologyProfileResolver {

    /** Resolver that never yields a profile: only the default bundles apply. */
    TerminologyProfileResolver NONE = Optional::empty;

    /**
     * The terminology profile, without any explicitly pushed profile taking precedence.
     *
     * <p>{@link TerminologyContext#activeProfile(TerminologyProfileResolver)
     * TerminologyContext.activeProfile(...)} downgrades a runtime failure to "no profile".</p>
     *
     * @return the profile, or empty for the default bundles
     */
    Optional<String> resolveProfile();
}
