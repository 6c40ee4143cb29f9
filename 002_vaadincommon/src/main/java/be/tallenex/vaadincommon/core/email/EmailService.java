package be.tallenex.vaadincommon.core.email;

import java.util.List;

/**
 * Declares every mail the application sends. The default account mails are plain text built
 * through sendSimpleMessage, so an implementation that only provides the abstract methods still
 * sends them.
 */
public interface EmailService {
    void sendSimpleMessage(String to, String subject, String text);

    /** Sends to the application's admin address. */
    void sendAdminMessage(String subject, String text);

    void sendErrorEmail(Throwable exception);

    void sendErrorEmail(Throwable exception, String userName, String briefDescription);

    /**
     * Like {@link #sendErrorEmail(Throwable)} but annotates the mail with how often
     * the same error occurred since the previous mail. The default implementation
     * ignores the repetition; implementations that mail should override.
     */
    default void sendErrorEmail(Throwable exception, ErrorRepetition repetition) {
        // The repetition is dropped here, so the mail reads like a first occurrence unless an
        // implementation overrides this method.
        sendErrorEmail(exception);
    }

    default void sendErrorEmail(Throwable exception, String userName, String briefDescription, ErrorRepetition repetition) {
        // Same as the two-argument default: the user details are kept and the repetition is
        // discarded.
        sendErrorEmail(exception, userName, briefDescription);
    }

    /** Mails a digest of errors that were suppressed rather than mailed. The default does nothing. */
    default void sendErrorSummaryEmail(List<SuppressedError> suppressed) {
    }

    void sendRegistrationEmail(String to, String applicationTitle, String applicationUrl);

    /**
     * Sends a reset-password email containing a link to set (or reset) a password.
     */
    void sendResetPasswordEmail(String to, String username, String resetLink, String applicationTitle, String applicationUrl);

    /** Mail to an address that someone tried to register while it already has an account. */
    default void sendAlreadyRegisteredEmail(String to, String forgotPasswordLink, String applicationTitle, String applicationUrl) {
        // Only the subject uses applicationTitle. The link is placed after a blank line so it
        // stands on its own line in plain-text clients.
        sendSimpleMessage(to,
                applicationTitle + " — U heeft al een account",
                "Iemand probeerde zich te registreren met dit e-mailadres, maar er bestaat al een account voor. "
                        + "Wachtwoord vergeten? Stel een nieuw wachtwoord in via:\n\n" + forgotPasswordLink
                        + "\n\nWas u dit niet? Dan kunt u deze e-mail veilig negeren.");
    }

    /**
     * Sends an activation email containing a link for the recipient to activate the account and set their password.
     */
    default void sendActivationEmail(String to, String activationLink, String applicationTitle, String applicationUrl) {
        // Plain-text fallback. Implementations that render HTML templates override it.
        sendSimpleMessage(to,
                applicationTitle + " — Account activeren",
                "Welkom! Klik op onderstaande link om uw account te activeren en een wachtwoord te kiezen:\n\n" + activationLink);
    }

    /** Mail to an account's owner after too many failed login attempts. */
    default void sendLoginBlockedEmail(String to, String forgotPasswordLink, String applicationTitle, String applicationUrl) {
        // Sent after the login was blocked. The text points the recipient to the forgot-password
        // link.
        sendSimpleMessage(to,
                applicationTitle + " — Te veel mislukte aanmeldpogingen",
                "Er waren te veel mislukte aanmeldpogingen op uw account. Om u te beschermen is aanmelden "
                        + "tijdelijk geblokkeerd. Was u dit niet? Kies dan een nieuw, sterk wachtwoord via:\n\n"
                        + forgotPasswordLink);
    }
}
