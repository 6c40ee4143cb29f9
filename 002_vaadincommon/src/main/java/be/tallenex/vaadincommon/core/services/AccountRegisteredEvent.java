package be.tallenex.vaadincommon.core.services;

/**
 * A new account has been registered.
 *
 * @param accountId            id of the newly registered account
 * @param registrationAttributes opaque attributes of how the registration was performed; empty when
 *                               absent
 */
public record AccountRegisteredEvent(Long accountId, RegistrationAttributes registrationAttributes) {

    /**
     * Replaces null with the empty attributes, so listeners never receive null.
     */
    public AccountRegisteredEvent {
        registrationAttributes = registrationAttributes == null
                ? RegistrationAttributes.empty() : registrationAttributes;
    }

    public AccountRegisteredEvent(Long accountId) {
        this(accountId, RegistrationAttributes.empty());
    }
}
