/*
 * Handles user registration and password changes. A direct signup encodes the chosen password and
 * creates the user at once. An email-confirmed signup stores a pending record and mails a token
 * link, and the user and account are only created when that link is used. Both paths end in
 * createAccountAndMembership, which creates the account, an ADMIN membership, a trial license and
 * a registration event, in that order. Forgot-password and activation links share the
 * /setpassword/<token> page: setPassword and validateToken look the token up among users first,
 * then among pending registrations. Mail from the email-activation signup and from forgotPassword
 * is rate-limited per recipient through recipientMailLimiter.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.branding.BrandingResolver;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountFactory;
import be.tallenex.vaadincommon.core.data.AccountType;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserFactory;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.PendingRegistration;
import be.tallenex.vaadincommon.core.data.PendingRegistrationRepository;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.email.EmailService;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.LoginAttemptService;
import be.tallenex.vaadincommon.core.security.RecipientMailLimiter;
import be.tallenex.vaadincommon.core.ui.components.SaveException;

import io.micrometer.common.util.StringUtils;

import jakarta.transaction.Transactional;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.stereotype.Service;

@Service
public class UserManagementService {

    // Pragmatic validation: must look like local@domain.tld.
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    private final PasswordEncoder passwordEncoder;
    private final EmailService emailService;
    private final CommonApplicationProperties applicationProperties;
    private final BrandingResolver brandingResolver;
    private final UserService userService;
    private final AccountService accountService;
    private final AccountFactory accountFactory;
    private final AccountUserFactory accountUserFactory;
    private final LicenseService licenseService;
    private final ApplicationEventPublisher eventPublisher;
    private final LoginAttemptService loginAttemptService;
    /**
     * Asked before the email-activation signup and forgotPassword send mail; when it refuses,
     * those methods return quietly and send nothing.
     */
    private final RecipientMailLimiter recipientMailLimiter;
    private final PendingRegistrationRepository pendingRegistrationRepository;
    /**
     * Used only to drop a user's remember-me logins after a password is set, so existing sessions
     * cannot be renewed with the old credentials.
     */
    private final PersistentTokenRepository persistentTokenRepository;

    @Autowired
    public UserManagementService(PasswordEncoder passwordEncoder,
                                 EmailService emailService,
                                 CommonApplicationProperties applicationProperties,
                                 BrandingResolver brandingResolver,
                                 UserService userService,
                                 AccountService accountService,
                                 AccountFactory accountFactory,
                                 AccountUserFactory accountUserFactory,
                                 LicenseService licenseService,
                                 ApplicationEventPublisher eventPublisher,
                                 LoginAttemptService loginAttemptService,
                                 RecipientMailLimiter recipientMailLimiter,
                                 PendingRegistrationRepository pendingRegistrationRepository,
                                 PersistentTokenRepository persistentTokenRepository) {
        this.passwordEncoder = passwordEncoder;
        this.emailService = emailService;
        this.applicationProperties = applicationProperties;
        this.brandingResolver = brandingResolver;
        this.userService = userService;
        this.accountService = accountService;
        this.accountFactory = accountFactory;
        this.accountUserFactory = accountUserFactory;
        this.licenseService = licenseService;
        this.eventPublisher = eventPublisher;
        this.loginAttemptService = loginAttemptService;
        this.recipientMailLimiter = recipientMailLimiter;
        this.pendingRegistrationRepository = pendingRegistrationRepository;
        this.persistentTokenRepository = persistentTokenRepository;
    }

    /**
     * registerUser throws on an invalid address, a short password or a duplicate, so no mail is
     * sent in those cases; whenever no exception is thrown, the result is true.
     */
    public boolean registerUserAndSendNotification(String username, String password) throws UserException {
        registerUser(username, password);

        emailService.sendRegistrationEmail(
                username,
                brandingResolver.resolveName(),
                applicationProperties.getFullApplicationUrl()
        );

        return true;
    }

    @Transactional
    public AccountUser registerUser(String username, String password) throws UserException {
        // Checks run in this order: email format, then password policy, then the duplicate check.
        // An invalid address with a short password therefore reports INVALID_EMAIL.
        validateEmailAddress(username);
        validatePasswordPolicy(password);
        Optional<User> existingUser = userService.findByUsernameIgnoreCase(username);

        if (existingUser.isPresent()) {
            throw new UserException(UserExceptionType.USER_WITH_USERNAME_ALREADY_EXISTS);
        }

        String encodedPassword = passwordEncoder.encode(password);

        // Only the hash is passed on; the plain password is not stored.
        return registerUserWithEncodedPassword(username, encodedPassword);
    }

    /**
     * Enforces the configured minimum password length. Rejects null when a minimum is set.
     */
    public void validatePasswordPolicy(String password) throws UserException {
        int minLength = applicationProperties.getPasswordMinLength();
        // A minimum of zero or less turns the check off, even for a null password. With a minimum
        // of 8, "secret1" (7 characters) throws PASSWORD_TOO_SHORT.
        if (minLength > 0 && (password == null || password.length() < minLength)) {
            throw new UserException(
                    UserExceptionType.PASSWORD_TOO_SHORT,
                    "Het wachtwoord moet minstens " + minLength + " tekens lang zijn."
            );
        }
    }

    /**
     * Runs no format, policy or duplicate check, so callers must do them. The password must
     * already be encoded, and the account is created without a type and with empty attributes.
     */
    public AccountUser registerUserWithEncodedPassword(String username, String encodedPassword) {
        User user = userService.createUser(username, encodedPassword);
        user = userService.saveUser(user);
        return createAccountAndMembership(user, defaultAccountName(user), null, RegistrationAttributes.empty());
    }

    private String defaultAccountName(User user) {
        // Examples: first "Ann", last "Peeters" gives "Ann Peeters"; only last "Peeters" gives
        // "Peeters" with no leading space; both null or empty gives "MIJN ACCOUNT".
        if (StringUtils.isEmpty(user.getFirstName()) && StringUtils.isEmpty(user.getLastName())) {
            return "MIJN ACCOUNT";
        }
        String accountName = "";
        if (!StringUtils.isEmpty(user.getFirstName())) {
            accountName = user.getFirstName();
        }
        if (!StringUtils.isEmpty(user.getLastName())) {
            // The space is added only when a first name is already present.
            accountName += StringUtils.isEmpty(accountName) ? user.getLastName() : " " + user.getLastName();
        }
        return accountName;
    }

    /**
     * The account is saved before the membership is attached, so the membership and the event
     * refer to a stored account with an id. A null accountType keeps whatever type the factory
     * set.
     */
    private AccountUser createAccountAndMembership(User user, String accountName, AccountType accountType, RegistrationAttributes attributes) {
        Account account = accountFactory.buildAccount(accountName);
        account.setCreatedBy(user);
        if (accountType != null) {
            account.setAccountType(accountType);
        }
        account = accountService.save(account);
        // The registering user becomes an active ADMIN of their own new account.
        AccountUser accountUser = user.addAccountUser(accountUserFactory, account, Role.ADMIN, MembershipStatus.ACTIVE, null);
        // Saving the user stores the membership just added to it.
        userService.save(user);

        licenseService.createTrialLicenseForNewAccount(account);

        // Published last, once the account, membership and license are in place.
        eventPublisher.publishEvent(new AccountRegisteredEvent(account.getId(), attributes));

        return accountUser;
    }

    /**
     * Email-confirmed registration: no password is chosen. Stores a {@link PendingRegistration}
     * and sends an activation link; the account is only created after the link is used
     * ({@link #setPassword(String, String)}). Anti-enumeration: existing users and rate-limited
     * recipients get an identical success, so the register form cannot probe existing addresses
     * (and excess requests do not send mail at all).
     */
    public boolean registerUserWithEmailActivation(String username, String firstName, String lastName, String companyName) throws UserException {
        return registerUserWithEmailActivation(username, firstName, lastName, companyName, RegistrationAttributes.empty());
    }

    /**
     * Every path that returns does so with true, so the caller cannot tell a new address from a
     * known or rate-limited one.
     */
    public boolean registerUserWithEmailActivation(String username, String firstName, String lastName, String companyName, RegistrationAttributes attributes) throws UserException {
        validateEmailAddress(username);
        // The limit is checked before the existence check, so requests for known addresses also
        // use up the recipient's quota.
        if (!recipientMailLimiter.tryAcquire(username)) {
            return true;
        }
        if (userService.findByUsernameIgnoreCase(username).isPresent()) {
            // A known address gets a mail that points to the forgot-password page instead of an
            // activation link.
            emailService.sendAlreadyRegisteredEmail(
                    username,
                    applicationProperties.getFullApplicationUrl("/forgotpassword"),
                    brandingResolver.resolveName(),
                    applicationProperties.getFullApplicationUrl()
            );
            return true;
        }

        // An earlier pending row for the same address, matched ignoring case, is reused and
        // overwritten rather than duplicated.
        PendingRegistration pending = pendingRegistrationRepository.findByEmailIgnoreCase(username)
                .orElseGet(PendingRegistration::new);
        pending.setEmail(username);
        pending.setFirstName(firstName);
        pending.setLastName(lastName);
        pending.setCompanyName(companyName);
        // Null attributes are stored as null; activate later passes the stored value to
        // RegistrationAttributes.fromJson.
        pending.setAttributes(attributes == null ? null : attributes.toJson());
        // A fresh token invalidates activation links sent earlier.
        pending.setToken(UUID.randomUUID().toString());
        // Always restart the expiry window: re-registering must not inherit an older timestamp.
        pending.setRequestedAt(Instant.now());
        pendingRegistrationRepository.save(pending);

        // The activation link uses the same /setpassword/ path as password resets; setPassword
        // tells them apart by where the token is found.
        emailService.sendActivationEmail(
                username,
                applicationProperties.getFullApplicationUrl("/setpassword/" + pending.getToken()),
                brandingResolver.resolveName(),
                applicationProperties.getFullApplicationUrl()
        );

        return true;
    }

    public void forgotPassword(String usernameOrEmail) {
        // Matches either the username or the email, ignoring case. An unknown value returns
        // without an error, so callers see the same outcome for both.
        Optional<User> userFromBackend = userService.findByUsernameOrEmailIgnoreCase(usernameOrEmail);

        if (userFromBackend.isEmpty()) {
            return;
        }

        User user = userFromBackend.get();

        // The reset mail goes to the user's *email* when set, falling back to the username.
        String emailTo = user.getEmail() != null && !user.getEmail().isBlank()
                ? user.getEmail()
                : user.getUsername();

        // The limit is keyed on the real recipient address, not on the text the user typed.
        if (!recipientMailLimiter.tryAcquire(emailTo)) {
            // Excess requests send no mail; the previously issued token stays valid.
            return;
        }

        // The new token replaces any earlier one, so earlier reset links stop matching. It is
        // saved before the mail goes out, so the link works when the mail arrives.
        setForgotPasswordToken(user);
        userService.saveUser(user);

        emailService.sendResetPasswordEmail(
                emailTo,
                user.getUsername(),
                applicationProperties.getFullApplicationUrl("/setpassword/" + user.getForgotPasswordToken()),
                brandingResolver.resolveName(),
                applicationProperties.getFullApplicationUrl()
        );
    }

    /** Whether {@code address} is a syntactically plausible email ({@code null} is not). */
    public static boolean isValidEmailAddress(String address) {
        return address != null && EMAIL_ADDRESS.matcher(address).matches();
    }

    private static void validateEmailAddress(String address) throws UserException {
        if (!isValidEmailAddress(address)) {
            throw new UserException(UserExceptionType.INVALID_EMAIL);
        }
    }

    /**
     * Sets the token and its timestamp together so the expiry check has a start time. The caller
     * must save the user.
     */
    public void setForgotPasswordToken(User user) {
        user.setForgotPasswordToken(UUID.randomUUID().toString());
        user.setForgotPasswordTokenCreatedAt(new Date());
    }

    private void validateTokenNotExpired(User user) throws UserException {
        Date createdAt = user.getForgotPasswordTokenCreatedAt();
        if (createdAt == null) {
            // Tokens without a creation date do not expire.
            return;
        }

        // Activation links (user has no password yet) and password resets have separate TTLs.
        // The token is not consumed here; it is only cleared once a password is set.
        int expiryHours = user.getHashedPassword() == null
                ? applicationProperties.getActivationTokenExpiryHours()
                : applicationProperties.getResetTokenExpiryHours();
        // A TTL of zero or less turns expiry off.
        if (expiryHours <= 0) {
            return;
        }
        // Example: with a 24-hour TTL, a token created at 10:00 is rejected from just after 10:00
        // the next day.
        if (createdAt.toInstant().plus(expiryHours, ChronoUnit.HOURS).isBefore(Instant.now())) {
            throw new UserException(UserExceptionType.TOKEN_EXPIRED, "Deze link is verlopen. Vraag een nieuwe aan via 'Wachtwoord vergeten'.");
        }
    }

    @Transactional
    public void setPassword(String token, String password) throws UserException {
        Optional<User> userFromBackend = userService.findByForgotPasswordToken(token);

        // Existing users' reset tokens are searched first; only when none matches is the token
        // tried as a pending activation.
        if (userFromBackend.isEmpty()) {
            // No existing user matches: the token may belong to a pending self-registration,
            // which ACTIVATES the account here on the user's first password choice.
            Optional<PendingRegistration> pending = pendingRegistrationRepository.findByToken(token);
            if (pending.isEmpty()) {
                throw new UserException(UserExceptionType.NO_USER_EXISTS_WITH_TOKEN, "Ongeldige 'wachtwoord vergeten'-token!");
            }

            activate(pending.get(), password);
            return;
        }

        User user = userFromBackend.get();
        // Expiry is checked before the password policy, so an expired link reports TOKEN_EXPIRED
        // even when the new password is also too short.
        validateTokenNotExpired(user);
        validatePasswordPolicy(password);

        user.setHashedPassword(passwordEncoder.encode(password));
        // Clearing the token and its timestamp makes the link single-use: a second submit finds no
        // user with this token.
        user.setForgotPasswordToken(null);
        user.setForgotPasswordTokenCreatedAt(null);
        userService.saveUser(user);
        // A fresh password lifts any login block and ends remembered logins made with the old one.
        loginAttemptService.unblock(user.getUsername());
        revokeRememberedLogins(user.getUsername());
    }

    /**
     * Lets an account admin set the password of a member's shared login, after checking that the
     * member belongs to the account and that the editor may change that login.
     */
    @Transactional
    public void setMemberPasswordByAccountAdmin(Long accountUserId,
                                                Long accountId,
                                                Long editorUserId,
                                                String password) throws UserException {
        AccountUser member = userService.getAccountUserById(accountUserId)
                .orElseThrow(() -> new UserException(UserExceptionType.UNDEFINED,
                        Translations.translate("accountusers.delete.not-found")));
        try {
            // The membership check's SaveException is rethrown as a UserException that keeps its
            // message, so callers handle a single exception type.
            userService.assertMemberOfAccount(member, accountId);
        } catch (SaveException e) {
            throw new UserException(UserExceptionType.UNDEFINED, e.getMessage());
        }
        // Membership alone is not enough; the editor must also be allowed to change this member's
        // login for the account.
        if (!userService.mayChangeSharedLogin(member.getUser(), accountId, editorUserId)) {
            throw new UserException(UserExceptionType.UNDEFINED,
                    Translations.translate("accountusers.save.shared-login"));
        }
        // The password policy, encoding, token clearing, unblock and revocation all happen in
        // setPasswordByAdmin.
        setPasswordByAdmin(member.getUser().getId(), password);
    }

    /**
     * Administrative password set: stores the encoded password, clears any pending forgot-password
     * token, unblocks the login and revokes its remember-me logins.
     */
    @Transactional
    public void setPasswordByAdmin(Long userId, String password) throws UserException {
        // The policy is checked before the user is looked up, so a short password fails even for
        // an unknown id.
        validatePasswordPolicy(password);
        User user = userService.getById(userId)
                .orElseThrow(() -> new UserException(UserExceptionType.UNDEFINED, "Gebruiker niet gevonden."));
        // The admin path runs no token or expiry check, only the password policy.
        user.setHashedPassword(passwordEncoder.encode(password));
        user.setForgotPasswordToken(null);
        user.setForgotPasswordTokenCreatedAt(null);
        userService.saveUser(user);
        loginAttemptService.unblock(user.getUsername());
        revokeRememberedLogins(user.getUsername());
    }

    /**
     * Invalidates every remember-me login of the user.
     */
    public void revokeRememberedLogins(String username) {
        // Removes the stored remember-me tokens for this username.
        persistentTokenRepository.removeUserTokens(username);
    }

    /**
     * Checks a set-password/activation token for use on the password page. Throws
     * {@link UserException} with {@code NO_USER_EXISTS_WITH_TOKEN} when it matches
     * no user/pending registration, or {@code TOKEN_EXPIRED} when a known token is too old.
     * The token is NOT consumed here — it is re-validated by {@link #setPassword(String, String)}
     * on submit.
     */
    public void validateToken(String token) throws UserException {
        // Uses the same lookup order and expiry rules as setPassword but skips the password
        // policy, because no password has been entered yet.
        Optional<User> userFromBackend = userService.findByForgotPasswordToken(token);
        if (userFromBackend.isEmpty()) {
            Optional<PendingRegistration> pending = pendingRegistrationRepository.findByToken(token);
            if (pending.isEmpty()) {
                throw new UserException(UserExceptionType.NO_USER_EXISTS_WITH_TOKEN, "Ongeldige 'wachtwoord vergeten'-token!");
            }
            validateNotExpired(pending.get());
            return;
        }
        validateTokenNotExpired(userFromBackend.get());
    }

    /** Creates the user + account + membership from a pending registration, then consumes it. */
    private void activate(PendingRegistration pending, String password) throws UserException {
        // Expiry is checked first, then the password policy, then duplicates, so an expired link
        // fails before any user is created.
        validateNotExpired(pending);
        validatePasswordPolicy(password);

        if (userService.findByUsernameIgnoreCase(pending.getEmail()).isPresent()) {
            // Never create a duplicate user.
            pendingRegistrationRepository.delete(pending);
            throw new UserException(UserExceptionType.USER_WITH_USERNAME_ALREADY_EXISTS);
        }

        // The email becomes both the username and the stored email, so forgotPassword sends reset
        // mail to this same address.
        User user = userService.createUser(pending.getEmail(), passwordEncoder.encode(password));
        user.setFirstName(pending.getFirstName());
        user.setLastName(pending.getLastName());
        user.setEmail(pending.getEmail());
        user = userService.saveUser(user);

        String companyName = pending.getCompanyName();
        // A company name counts only when it is not blank. Example: "  North Office  " gives the
        // account name "North Office" and type BUSINESS; a blank name gives the name built by
        // defaultAccountName and no type.
        boolean registeredAsCompany = companyName != null && !companyName.isBlank();
        String accountName = registeredAsCompany ? companyName.trim() : defaultAccountName(user);
        createAccountAndMembership(user, accountName,
                registeredAsCompany ? AccountType.BUSINESS : null,
                RegistrationAttributes.fromJson(pending.getAttributes()));

        // The pending row is removed only after the account exists, which ends this token's use.
        pendingRegistrationRepository.delete(pending);
    }

    private void validateNotExpired(PendingRegistration pending) throws UserException {
        // Pending registrations always use the activation TTL; zero or less means they never
        // expire.
        int expiryHours = applicationProperties.getActivationTokenExpiryHours();
        // requestedAt is reset on every re-registration. Example: with a 48-hour TTL, a request on
        // Monday at 09:00 stays valid until Wednesday at 09:00.
        if (expiryHours > 0 && pending.getRequestedAt().plus(expiryHours, ChronoUnit.HOURS).isBefore(Instant.now())) {
            throw new UserException(UserExceptionType.TOKEN_EXPIRED, "Deze link is verlopen. Registreer opnieuw.");
        }
    }
}
