package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.CommonUserDetailsService;
import be.tallenex.vaadincommon.core.security.mfa.MfaSessionState;

import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.spring.security.AuthenticationContext;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for authentication and authorization operations, providing access to the current authenticated user.
 */
@Service
public class AuthenticationService {

    private final AuthenticationContext authenticationContext;
    private final UserService userService;
    private final UserSessionPreferencesService userSessionPreferencesService;

    public AuthenticationService(AuthenticationContext authenticationContext, UserService userService,
                                 UserSessionPreferencesService userSessionPreferencesService) {
        this.authenticationContext = authenticationContext;
        this.userService = userService;
        this.userSessionPreferencesService = userSessionPreferencesService;
    }

    @Transactional
    public Optional<User> get() {
        // The user is looked up by username, ignoring case. The result is empty when nobody is
        // authenticated or the username no longer matches a user.
        return authenticationContext
                .getAuthenticatedUser(UserDetails.class)
                .flatMap(userDetails -> userService.findByUsernameIgnoreCase(userDetails.getUsername()));
    }

    /**
     * Returns whether the current session holds an authenticated identity, as reported by
     * {@link AuthenticationContext#isAuthenticated()}.
     *
     * @return {@code true} if the session identity is authenticated
     */
    public boolean isAuthenticated() {
        return authenticationContext.isAuthenticated();
    }

    @Transactional
    public void setSelectedAccount(Long accountId) {
        Optional<User> userOpt = get();
        // Without a current user or an active membership, the method returns and the current
        // authentication stays unchanged.
        if (userOpt.isEmpty()) return;
        User user = userOpt.get();

        Optional<? extends AccountUser> accountUserOpt = userService.getActiveMembershipForAccount(user, accountId);
        if (accountUserOpt.isEmpty()) return;

        List<String> authoritiesStr = userService.getAuthoritiesFromMembership(accountUserOpt.get());
        List<SimpleGrantedAuthority> authorities = authoritiesStr.stream()
                .map(SimpleGrantedAuthority::new)
                .collect(Collectors.toList());

        Authentication currentAuth = SecurityContextHolder.getContext().getAuthentication();
        // The new authentication keeps the previous credentials, or null when there was no
        // authentication.
        Object credentials = currentAuth != null ? currentAuth.getCredentials() : null;

        UserDetails principal = CommonUserDetailsService.createSpringSecurityUser(user.getUsername(), user.getHashedPassword(), authorities);

        // The membership's authorities replace all earlier authorities of the session.
        UsernamePasswordAuthenticationToken newAuth = new UsernamePasswordAuthenticationToken(principal, credentials, authorities);
        SecurityContextHolder.getContext().setAuthentication(newAuth);

        // Failing to store the last used account does not undo the switch. The exception is
        // swallowed.
        try {
            userSessionPreferencesService.saveLastAccountUserId(user.getId(), accountUserOpt.get().getId());
        } catch (Exception ignored) {
        }
    }

    /**
     * Impersonates another user; requires the {@code users.login-as} permission.
     *
     * <p>Replaces the current authenticated context with that of the target user (same account),
     * and marks the session as MFA-verified so that no MFA challenge runs for the impersonated user.
     * The original authentication is backed up in the VaadinSession and can be restored later via
     * {@link #exitImpersonation()}.</p>
     *
     * @param targetUsername username of the user to impersonate
     */
    @Transactional
    public void loginAs(String targetUsername) {
        Authentication current = SecurityContextHolder.getContext().getAuthentication();
        // A missing authentication is denied the same way as one without the permission.
        if (current == null || current.getAuthorities().stream().noneMatch(a -> "users.login-as".equals(a.getAuthority()))) {
            throw new AccessDeniedException("Missing permission: users.login-as");
        }

        // Resolve current account from selected membership
        Long currentAccountId = getSelectedAccountUserId()
                .flatMap(userService::getAccountUserById)
                .map(au -> au.getAccount() != null ? au.getAccount().getId() : null)
                .orElse(null);
        // The impersonator must have a selected account, because the target must be an active
        // member of that same account.
        if (currentAccountId == null) {
            throw new IllegalStateException("No account selected for the impersonator.");
        }

        // Lookup target
        User target = userService.findByUsernameIgnoreCase(targetUsername)
                .orElseThrow(() -> new IllegalArgumentException("User not found: " + targetUsername));

        // Ensure target has an active membership in the same account
        AccountUser targetMembership = userService.getActiveMembershipForAccount(target, currentAccountId)
                .orElseThrow(() -> new IllegalArgumentException("Target user has no active membership in the current account: " + targetUsername));

        // Build authorities like setSelectedAccount
        List<SimpleGrantedAuthority> authorities = userService.getAuthoritiesFromMembership(targetMembership).stream()
                .map(SimpleGrantedAuthority::new)
                .collect(Collectors.toList());

        // Backup original auth in Vaadin session once
        VaadinSession session = VaadinSession.getCurrent();
        // The backup is written only once, so nested impersonations still lead back to the first,
        // real user on exit.
        if (session != null && session.getAttribute(IMPERSONATION_BACKUP_KEY) == null) {
            session.setAttribute(IMPERSONATION_BACKUP_KEY, current);
        }

        String password = target.getHashedPassword();
        // A target without a hashed password gets a non-empty placeholder for the principal.
        if (password == null || password.isEmpty()) {
            password = "N/A";
        }

        // Keep the original credentials on the new authentication
        UserDetails principal = CommonUserDetailsService.createSpringSecurityUser(target.getUsername(), password, authorities);
        UsernamePasswordAuthenticationToken newAuth = new UsernamePasswordAuthenticationToken(principal, current.getCredentials(), authorities);
        SecurityContextHolder.getContext().setAuthentication(newAuth);

        // Mark MFA verified for the impersonated session so no MFA challenge runs
        if (session != null) {
            MfaSessionState.markVerified(session.getSession(), target.getUsername());
        }
    }

    /**
     * Session attribute holding the authentication from before the first impersonation.
     */
    private static final String IMPERSONATION_BACKUP_KEY = "be.tallenex.vaadincommon.impersonation.original-auth";

    /**
     * Exits the current impersonation and restores the original authentication if present.
     * If no impersonation is active, this does nothing.
     */
    public void exitImpersonation() {
        VaadinSession session = VaadinSession.getCurrent();
        if (session == null) return;
        Object backup = session.getAttribute(IMPERSONATION_BACKUP_KEY);
        // A missing backup fails instanceof, so the call does nothing. Clearing the key afterwards
        // makes isImpersonating false.
        if (backup instanceof Authentication original) {
            SecurityContextHolder.getContext().setAuthentication(original);
            session.setAttribute(IMPERSONATION_BACKUP_KEY, null);
        }
    }

    /**
     * Whether an impersonation is currently active in this session.
     */
    public boolean isImpersonating() {
        VaadinSession session = VaadinSession.getCurrent();
        return session != null && session.getAttribute(IMPERSONATION_BACKUP_KEY) instanceof Authentication;
    }

    /**
     * Returns the current AccountUser id from the authentication authorities if present.
     * The selected membership is encoded as an authority: ACCOUNT_USER_ID_{id}
     */
    public Optional<Long> getSelectedAccountUserId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) return Optional.empty();
        // The first matching authority wins. For example, "ACCOUNT_USER_ID_42" gives 42.
        return auth.getAuthorities().stream()
                .map(a -> a.getAuthority())
                .filter(s -> s != null && s.startsWith("ACCOUNT_USER_ID_"))
                .findFirst()
                .flatMap(s -> {
                    // An unparsable suffix such as "ACCOUNT_USER_ID_x" gives an empty result
                    // instead of an exception.
                    try { return Optional.of(Long.parseLong(s.substring("ACCOUNT_USER_ID_".length()))); }
                    catch (Exception e) { return Optional.empty(); }
                });
    }
}
