package be.tallenex.vaadincommon.core.security.mfa;

import com.vaadin.flow.server.WrappedSession;

import jakarta.servlet.http.HttpSession;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.springframework.security.core.Authentication;

/**
 * Authentication bookkeeping for the second step of login, kept in the {@link HttpSession}. It
 * parks the primary authentication until the second factor passes, carries the enrolment secret
 * and one-time recovery codes to the closing stages, and records which accounts are verified.
 */
public final class MfaSessionState {

    /**
     * The class-name prefix keeps these keys apart from any other attribute stored in the same
     * session.
     */
    private static final String PREFIX = MfaSessionState.class.getName() + '.';
    private static final String PENDING = PREFIX + "pending";
    private static final String CONTINUE_URL = PREFIX + "continueUrl";
    private static final String REMEMBER_ME = PREFIX + "rememberMe";
    private static final String ENROLMENT_SECRET = PREFIX + "enrolmentSecret";
    private static final String RECOVERY_CODES = PREFIX + "recoveryCodes";
    private static final String VERIFIED = PREFIX + "verified";

    private MfaSessionState() {
    }

    /** Parks a primary authentication that still has to be second-factor verified. */
    public static void park(HttpSession session, Authentication authentication, String continueUrl) {
        // Overwrites any earlier parked sign-in and continue URL, so only the latest primary login
        // is ever pending.
        session.setAttribute(PENDING, authentication);
        session.setAttribute(CONTINUE_URL, continueUrl);
    }

    /** The parked primary authentication, or {@code null} when nothing is awaiting a second factor. */
    public static Authentication pending(HttpSession session) {
        return pending(Attributes.of(session));
    }

    public static Authentication pending(WrappedSession session) {
        return pending(Attributes.of(session));
    }

    private static Authentication pending(Attributes attributes) {
        // Yields null both when the attribute is absent and when it holds something other than an
        // Authentication.
        return attributes.get().apply(PENDING) instanceof Authentication parked ? parked : null;
    }

    /** Where to send the user once the second factor passes, or {@code null}. */
    public static String continueUrl(HttpSession session) {
        return (String) session.getAttribute(CONTINUE_URL);
    }

    /** Drops the parked primary authentication and everything tied to it. */
    static void clearPending(HttpSession session) {
        // The enrolment secret goes with the parked sign-in. Recovery codes and the remember-me
        // flag are kept, because they are handed over after this runs.
        session.removeAttribute(PENDING);
        session.removeAttribute(CONTINUE_URL);
        session.removeAttribute(ENROLMENT_SECRET);
    }

    /** Notes that the sign-in asked to be remembered, so it can be recorded once verified. */
    public static void requestRememberMe(HttpSession session) {
        session.setAttribute(REMEMBER_ME, Boolean.TRUE);
    }

    /** Whether the parked sign-in asked to be remembered. */
    public static boolean isRememberMeRequested(HttpSession session) {
        return Boolean.TRUE.equals(session.getAttribute(REMEMBER_ME));
    }

    static void clearRememberMe(HttpSession session) {
        session.removeAttribute(REMEMBER_ME);
    }

    /** Holds a secret that has been generated but not yet confirmed. */
    public static void setEnrolmentSecret(HttpSession session, String secret) {
        session.setAttribute(ENROLMENT_SECRET, secret);
    }

    public static void setEnrolmentSecret(WrappedSession session, String secret) {
        session.setAttribute(ENROLMENT_SECRET, secret);
    }

    /** The secret awaiting confirmation, or {@code null} when no enrolment is underway. */
    public static String enrolmentSecret(HttpSession session) {
        return (String) session.getAttribute(ENROLMENT_SECRET);
    }

    public static String enrolmentSecret(WrappedSession session) {
        return (String) session.getAttribute(ENROLMENT_SECRET);
    }

    static void setRecoveryCodes(HttpSession session, List<String> codes) {
        // List.copyOf stores an unmodifiable snapshot, so later changes to the caller's list
        // cannot alter it. It throws on a null list or null element.
        session.setAttribute(RECOVERY_CODES, List.copyOf(codes));
    }

    /** Hands the one-time recovery codes over and clears them. */
    @SuppressWarnings("unchecked")
    public static List<String> takeRecoveryCodes(HttpSession session) {
        // Read-and-remove: the first call returns the codes and any later call returns null, so
        // the codes can be shown only once.
        List<String> codes = (List<String>) session.getAttribute(RECOVERY_CODES);
        session.removeAttribute(RECOVERY_CODES);
        return codes;
    }

    @SuppressWarnings("unchecked")
    public static List<String> takeRecoveryCodes(WrappedSession session) {
        List<String> codes = (List<String>) session.getAttribute(RECOVERY_CODES);
        session.removeAttribute(RECOVERY_CODES);
        return codes;
    }

    /** Records a verified second factor for {@code username} in this session. */
    public static void markVerified(HttpSession session, String username) {
        markVerified(Attributes.of(session), username);
    }

    public static void markVerified(WrappedSession session, String username) {
        markVerified(Attributes.of(session), username);
    }

    private static void markVerified(Attributes attributes, String username) {
        // A new set is built and written back through setAttribute rather than mutating the stored
        // set, so the change always passes through the session's setter.
        Set<String> verified = new HashSet<>();
        if (attributes.get().apply(VERIFIED) instanceof Set<?> existing) {
            // Assumes the stored set holds only strings; only markVerified writes this attribute.
            verified.addAll((Collection<? extends String>) existing);
        }
        verified.add(key(username));
        attributes.set().accept(VERIFIED, verified);
    }

    /** Whether {@code username}'s second factor has been verified in this session. */
    public static boolean isVerified(HttpSession session, String username) {
        // Uses the same lower-cased key as markVerified, so a differently cased username still
        // matches.
        return session.getAttribute(VERIFIED) instanceof Set<?> verified && verified.contains(key(username));
    }

    /**
     * Case-folds with Locale.ROOT so the key does not depend on the server locale, e.g. "Alice"
     * becomes "alice". A null username gives an empty key instead of throwing.
     */
    private static String key(String username) {
        return username == null ? "" : username.toLowerCase(Locale.ROOT);
    }

    /** Attribute access shared between servlet and Vaadin sessions. */
    private record Attributes(Function<String, Object> get, BiConsumer<String, Object> set) {

        static Attributes of(HttpSession session) {
            // The method references are bound to this session, so get and set always act on the
            // session passed in.
            return new Attributes(session::getAttribute, session::setAttribute);
        }

        static Attributes of(WrappedSession session) {
            return new Attributes(session::getAttribute, session::setAttribute);
        }
    }
}
