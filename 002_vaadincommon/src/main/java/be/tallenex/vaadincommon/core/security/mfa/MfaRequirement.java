package be.tallenex.vaadincommon.core.security.mfa;

/**
 * The user population for which a second factor is enforced:
 * <ol>
 *     <li>{@link #NONE} — enrolment is offered, nobody is required to</li>
 *     <li>{@link #SYSTEM_ADMIN} — system administrators must have a second factor</li>
 *     <li>{@link #ADMIN} — administrators and system administrators must have a second factor</li>
 * </ol>
 * Anyone who enrolled has to use it regardless of this setting.
 */
public enum MfaRequirement {
    /**
     * Each value widens the one before. isRequired compares values by equality, so their order has
     * no effect.
     */
    NONE, SYSTEM_ADMIN, ADMIN
}
