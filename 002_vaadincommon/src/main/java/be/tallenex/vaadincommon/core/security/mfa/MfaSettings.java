package be.tallenex.vaadincommon.core.security.mfa;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * How two-factor authentication is configured. Off by default; {@code required-for} decides who
 * must use it.
 */
@Component
public class MfaSettings {

    private final boolean enabled;
    private final MfaRequirement requiredFor;
    private final String encryptionKey;
    private final String issuer;
    private final boolean remindAdministrators;

    /**
     * Property defaults: disabled, required-for NONE, blank key, remind-administrators true. The
     * issuer falls back to application.name, then to a fixed name.
     */
    @Autowired
    public MfaSettings(@Value("${security.mfa.enabled:false}") boolean enabled,
                       @Value("${security.mfa.required-for:NONE}") MfaRequirement requiredFor,
                       @Value("${security.mfa.encryption-key:}") String encryptionKey,
                       @Value("${security.mfa.issuer:${application.name:Flexance}}") String issuer,
                       @Value("${security.mfa.remind-administrators:true}") boolean remindAdministrators) {
        this.enabled = enabled;
        this.requiredFor = requiredFor;
        this.encryptionKey = encryptionKey;
        this.issuer = issuer;
        this.remindAdministrators = remindAdministrators;
    }

    /**
     * Keeps remind-administrators at true, the same value as the property default.
     */
    public MfaSettings(boolean enabled, MfaRequirement requiredFor, String encryptionKey, String issuer) {
        this(enabled, requiredFor, encryptionKey, issuer, true);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MfaRequirement getRequiredFor() {
        return requiredFor;
    }

    /** The configured encryption key, or blank when none is set. */
    String getEncryptionKey() {
        return encryptionKey;
    }

    /** Whether administrators are reminded about MFA. */
    public boolean isRemindAdministrators() {
        return remindAdministrators;
    }

    /** Name shown next to the account in authenticator apps. */
    public String getIssuer() {
        return issuer;
    }
}
