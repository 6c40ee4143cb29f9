package be.tallenex.vaadincommon.core.security.mfa;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.MfaRecoveryCode;
import be.tallenex.vaadincommon.core.data.MfaReminderDismissal;
import be.tallenex.vaadincommon.core.data.MfaReminderDismissalRepository;
import be.tallenex.vaadincommon.core.data.MfaTrustedRememberMe;
import be.tallenex.vaadincommon.core.data.MfaTrustedRememberMeRepository;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserMfa;
import be.tallenex.vaadincommon.core.data.UserMfaRepository;
import be.tallenex.vaadincommon.core.security.SecurityAlerts;
import be.tallenex.vaadincommon.core.services.UserService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Enrolment and verification of a second factor, plus handling a lost authenticator device.
 * <p>
 * A code in recovery-code form is checked as a recovery code, anything else as a TOTP code.
 */
@Service
public class MfaService {

    private static final Logger logger = LoggerFactory.getLogger(MfaService.class);

    /**
     * 20 bytes is 160 bits, which encodes to 32 base32 characters (20 × 8 / 5).
     */
    private static final int SECRET_BYTES = 20;
    private static final int RECOVERY_CODE_COUNT = 10;
    /** Lowercase base32 alphabet. */
    private static final String RECOVERY_ALPHABET = "abcdefghijklmnopqrstuvwxyz234567";

    /**
     * What a user has to scan or type to link an authenticator app.
     *
     * @param secret      base32, for apps without QR scanning
     * @param otpauthUri  the {@code otpauth://} URI
     */
    public record PendingEnrolment(String secret, String otpauthUri) {}

    private final MfaSettings settings;
    private final MfaSecretCipher cipher;
    private final UserMfaRepository mfaRepository;
    private final MfaTrustedRememberMeRepository trustedRepository;
    private final MfaReminderDismissalRepository dismissalRepository;
    private final UserService userService;
    private final PersistentTokenRepository tokenRepository;
    private final SecurityAlerts securityAlerts;
    private final Clock clock;
    private final SecureRandom random = new SecureRandom();
    /**
     * BCrypt salts every hash, so a recovery code cannot be looked up by hash. useRecoveryCode has
     * to test each stored hash in turn.
     */
    private final PasswordEncoder recoveryCodeEncoder = new BCryptPasswordEncoder();

    @Autowired
    public MfaService(MfaSettings settings, UserMfaRepository mfaRepository,
                      MfaTrustedRememberMeRepository trustedRepository,
                      UserService userService, PersistentTokenRepository tokenRepository,
                      SecurityAlerts securityAlerts, MfaReminderDismissalRepository dismissalRepository) {
        this(settings, mfaRepository, trustedRepository, userService, tokenRepository, securityAlerts,
                dismissalRepository, Clock.systemUTC());
    }

    MfaService(MfaSettings settings, UserMfaRepository mfaRepository,
               MfaTrustedRememberMeRepository trustedRepository, UserService userService,
               PersistentTokenRepository tokenRepository, SecurityAlerts securityAlerts,
               MfaReminderDismissalRepository dismissalRepository, Clock clock) {
        // While MFA is off, cipher stays null: verify then returns false and confirmEnrolment
        // throws.
        this.settings = settings;
        this.dismissalRepository = dismissalRepository;
        // The cipher is only built when MFA is on, so no encryption key is needed otherwise.
        this.cipher = settings.isEnabled() ? new MfaSecretCipher(settings.getEncryptionKey()) : null;
        this.mfaRepository = mfaRepository;
        this.trustedRepository = trustedRepository;
        this.userService = userService;
        this.tokenRepository = tokenRepository;
        this.securityAlerts = securityAlerts;
        this.clock = clock;
    }

    public boolean isEnabled() {
        return settings.isEnabled();
    }

    /**
     * Login gate for one user: does a second factor stand between them and a working session —
     * because they enrolled, or because the enforcement phase reached them? A user who cannot be
     * found needs none.
     */
    @Transactional(readOnly = true)
    public boolean requiresVerification(String username) {
        if (!settings.isEnabled() || username == null) {
            return false;
        }
        // The lookup ignores case, so "Ann" and "ann" resolve to the same user.
        return userService.findByUsernameIgnoreCase(username)
                .map(user -> isEnrolled(user) || isRequired(user))
                .orElse(false);
    }

    @Transactional(readOnly = true)
    public boolean isEnrolled(User user) {
        return mfaRepository.findByUserId(user.getId()).isPresent();
    }

    /** Whether this user must have a second factor — per the configured {@link MfaRequirement}. */
    @Transactional(readOnly = true)
    public boolean isRequired(User user) {
        MfaRequirement phase = settings.getRequiredFor();
        if (!settings.isEnabled() || phase == MfaRequirement.NONE) {
            return false;
        }
        // Roles come only from active memberships; a user with none is never required.
        List<Role> roles = roles(user);
        // System administrators are covered by both SYSTEM_ADMIN and ADMIN; plain administrators
        // only by ADMIN.
        return roles.contains(Role.SYSTEM_ADMIN)
                || (phase == MfaRequirement.ADMIN && roles.contains(Role.ADMIN));
    }

    /**
     * Whether to remind this user to set up a second factor: MFA must be on, they must not be
     * enrolled, must not have dismissed the reminder, and must be an administrator or system
     * administrator.
     */
    @Transactional(readOnly = true)
    public boolean shouldRemindToSetUp(User user) {
        if (!settings.isEnabled() || isEnrolled(user) || dismissalRepository.existsByUserId(user.getId())) {
            return false;
        }
        List<Role> roles = roles(user);
        return roles.contains(Role.ADMIN) || roles.contains(Role.SYSTEM_ADMIN);
    }

    /**
     * Stop reminding this user. Idempotent.
     */
    @Transactional
    public void dismissReminder(User user) {
        // An existing dismissal makes a repeated call save nothing.
        if (dismissalRepository.existsByUserId(user.getId())) {
            return;
        }
        MfaReminderDismissal dismissal = new MfaReminderDismissal();
        dismissal.setUserId(user.getId());
        dismissal.setDismissedAt(clock.instant());
        dismissalRepository.save(dismissal);
    }

    private List<Role> roles(User user) {
        // Null role collections are skipped rather than failing the stream.
        return userService.getActiveMemberships(user.getId()).stream()
                .map(AccountUser::getRoles).filter(roles -> roles != null)
                .flatMap(Collection::stream).toList();
    }

    /**
     * Starts a new enrolment. The secret is only handed out here and not stored until
     * {@link #confirmEnrolment} proved that the authenticator app works.
     */
    public PendingEnrolment startEnrolment(User user) {
        byte[] secret = new byte[SECRET_BYTES];
        random.nextBytes(secret);
        String encoded = Base32.encode(secret);
        String issuer = settings.getIssuer();
        // Issuer and username are each encoded, for example issuer "My App" and user "ann" give
        // "My%20App:ann".
        String label = urlEncode(issuer) + ":" + urlEncode(user.getUsername());
        // The authenticator app generates its codes with these parameters, so they have to agree
        // with the check at confirmation and verification.
        String uri = "otpauth://totp/" + label
                + "?secret=" + encoded
                + "&issuer=" + urlEncode(issuer)
                + "&algorithm=SHA1&digits=6&period=30";
        return new PendingEnrolment(encoded, uri);
    }

    /**
     * Confirms the enrolment with a code produced by the new secret. Returns the recovery codes to
     * show once — or empty when the code is wrong.
     */
    @Transactional
    public Optional<List<String>> confirmEnrolment(User user, String secret, String code) {
        requireEnabled();
        // The secret comes back from the caller; nothing was stored when startEnrolment handed it
        // out.
        byte[] raw = Base32.decode(secret);
        OptionalLong step = Totp.matchingStep(raw, code, clock.instant());
        if (step.isEmpty()) {
            return Optional.empty();
        }
        // Enrolling again reuses the existing record, replacing its secret and recovery codes.
        UserMfa mfa = mfaRepository.findByUserId(user.getId()).orElseGet(UserMfa::new);
        mfa.setUser(user);
        mfa.setEncryptedSecret(cipher.encrypt(raw));
        mfa.setConfirmedAt(clock.instant());
        // Recording the confirming step means that same code is rejected by verify.
        mfa.setLastUsedStep(step.getAsLong());
        List<String> codes = replaceRecoveryCodes(mfa);
        mfaRepository.save(mfa);
        logger.info("Second factor set up for user {}", user.getUsername());
        return Optional.of(codes);
    }

    /**
     * Verifies a code from the authenticator app or a recovery code. A used recovery code is
     * invalidated immediately. TOTP codes are replay-protected to the time step.
     */
    @Transactional
    public boolean verify(User user, String code) {
        Optional<UserMfa> found = mfaRepository.findByUserId(user.getId());
        if (found.isEmpty() || code == null || cipher == null) {
            return false;
        }
        UserMfa mfa = found.get();
        // A six-digit TOTP code never has the ten-character recovery form, so the two kinds cannot
        // be confused.
        String recovery = normalizeRecoveryCode(code);
        if (recovery != null) {
            return useRecoveryCode(mfa, recovery);
        }
        OptionalLong step = Totp.matchingStep(cipher.decrypt(mfa.getEncryptedSecret()), code, clock.instant());
        // The step must be strictly later than the last one used. For example, with last step 100,
        // a code for step 100 or 99 fails and one for step 101 passes.
        if (step.isEmpty() || (mfa.getLastUsedStep() != null && step.getAsLong() <= mfa.getLastUsedStep())) {
            return false;
        }
        mfa.setLastUsedStep(step.getAsLong());
        mfaRepository.save(mfa);
        return true;
    }

    /**
     * Replaces the recovery codes after verifying with a current TOTP code; recovery codes are not
     * accepted here.
     */
    @Transactional
    public Optional<List<String>> newRecoveryCodes(User user, String code) {
        Optional<UserMfa> found = mfaRepository.findByUserId(user.getId());
        // A code in recovery form is refused before verify, so it is never consumed here. An empty
        // string stands in for null, and verify still returns false for null.
        if (found.isEmpty() || normalizeRecoveryCode(code == null ? "" : code) != null || !verify(user, code)) {
            return Optional.empty();
        }
        // The record is read again after verify, which has already saved the new last-used step.
        UserMfa mfa = mfaRepository.findByUserId(user.getId()).orElseThrow();
        List<String> codes = replaceRecoveryCodes(mfa);
        mfaRepository.save(mfa);
        return Optional.of(codes);
    }

    @Transactional(readOnly = true)
    public Optional<Instant> enrolledSince(User user) {
        return mfaRepository.findByUserId(user.getId()).map(UserMfa::getConfirmedAt);
    }

    @Transactional(readOnly = true)
    public int remainingRecoveryCodes(User user) {
        return mfaRepository.findByUserId(user.getId())
                .map(m -> (int) m.getRecoveryCodes().stream().filter(c -> c.getUsedAt() == null).count())
                .orElse(0);
    }

    /**
     * Switches the second factor off again. Impossible while the user's roles reach an enforced
     * population (see {@link #isRequired}).
     *
     * @return whether the second factor was switched off
     */
    @Transactional
    public boolean disable(User user) {
        // When MFA is off, isRequired is false, so switching off is always allowed then.
        if (isRequired(user)) {
            return false;
        }
        // Returns true and logs even when no second factor was set up.
        mfaRepository.findByUserId(user.getId()).ifPresent(mfaRepository::delete);
        logger.info("Second factor switched off by user {}", user.getUsername());
        return true;
    }

    /**
     * Resets the second factor and removes the user's trusted remembered logins and remember-me
     * tokens.
     */
    @Transactional
    public void reset(User user) {
        // Unlike disable, there is no isRequired check. A required user simply meets the gate
        // again at the next login.
        mfaRepository.findByUserId(user.getId()).ifPresent(mfaRepository::delete);
        trustedRepository.deleteByUsernameIgnoreCase(user.getUsername());
        // Remember-me logins are cut off too, so none of them skips the second factor.
        tokenRepository.removeUserTokens(user.getUsername());
    }

    /**
     * A system administrator resets someone else's second factor, which raises a security alert.
     */
    @Transactional
    public void resetBySystemAdministrator(User user, String resetBy) {
        reset(user);
        securityAlerts.mfaReset(user.getUsername(), resetBy);
    }

    @Transactional
    public void trustRememberedLogin(String series, String username) {
        MfaTrustedRememberMe trusted = new MfaTrustedRememberMe();
        trusted.setSeries(series);
        trusted.setUsername(username);
        trusted.setCreatedAt(clock.instant());
        trustedRepository.save(trusted);
    }

    @Transactional(readOnly = true)
    public boolean isTrustedRememberedLogin(String series) {
        return trustedRepository.existsBySeries(series);
    }

    private boolean useRecoveryCode(UserMfa mfa, String code) {
        for (MfaRecoveryCode candidate : mfa.getRecoveryCodes()) {
            // Only unused codes qualify, and just the first match is marked used.
            if (candidate.getUsedAt() == null && recoveryCodeEncoder.matches(code, candidate.getCodeHash())) {
                candidate.setUsedAt(clock.instant());
                mfaRepository.save(mfa);
                logger.warn("Recovery code used by user {}", mfa.getUser().getUsername());
                return true;
            }
        }
        return false;
    }

    private List<String> replaceRecoveryCodes(UserMfa mfa) {
        mfa.getRecoveryCodes().clear();
        List<String> plain = new ArrayList<>();
        // Draws continue until ten distinct codes exist.
        while (plain.size() < RECOVERY_CODE_COUNT) {
            String code = randomRecoveryCode();
            // For example, "abcdefghij" is shown as "abcde-fghij", but the hash is over the
            // dash-free form that normalizeRecoveryCode produces.
            String formatted = code.substring(0, 5) + "-" + code.substring(5);
            if (plain.contains(formatted)) {
                continue; // draw again on a duplicate
            }
            plain.add(formatted);
            MfaRecoveryCode stored = new MfaRecoveryCode();
            stored.setUserMfa(mfa);
            stored.setCodeHash(recoveryCodeEncoder.encode(code));
            mfa.getRecoveryCodes().add(stored);
        }
        return plain;
    }

    /**
     * Ten symbols from a 32-letter alphabet give 50 random bits.
     */
    private String randomRecoveryCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            code.append(RECOVERY_ALPHABET.charAt(random.nextInt(RECOVERY_ALPHABET.length())));
        }
        return code.toString();
    }

    private static String normalizeRecoveryCode(String input) {
        // The input must not be null. For example, "ABCDE FGHIJ" or "abcde-fghij" both become
        // "abcdefghij".
        String clean = input.replace("-", "").replace(" ", "").toLowerCase(Locale.ROOT);
        return clean.matches("[a-z2-7]{10}") ? clean : null;
    }

    private void requireEnabled() {
        // A null cipher is the sign that MFA was off when this service was built.
        if (cipher == null) {
            throw new IllegalStateException("MFA is switched off (security.mfa.enabled=false)");
        }
    }

    private static String urlEncode(String value) {
        // URLEncoder escapes spaces as '+'; the otpauth URI uses %20.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
