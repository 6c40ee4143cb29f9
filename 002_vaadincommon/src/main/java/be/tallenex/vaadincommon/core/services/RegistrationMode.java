package be.tallenex.vaadincommon.core.services;

/**
 * How registration is handled.
 */
public enum RegistrationMode {
    /**
     * Account and user are created immediately.
     */
    DIRECT,

    /**
     * Only a {@code PendingRegistration} is stored; a link is sent by e-mail
     * and the account is formed when activated.
     */
    EMAIL_ACTIVATION
}
