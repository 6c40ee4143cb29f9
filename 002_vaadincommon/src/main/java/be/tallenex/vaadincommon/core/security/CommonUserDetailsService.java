/*
 * Loads a login principal by username and decides its authorities from the user's active account
 * memberships. A single membership grants its permissions directly and is saved as the last one
 * used. With several memberships, the saved last membership is reused if it is still active;
 * otherwise the principal gets only ROLE_PENDING_ACCOUNT_SELECTION. The username and password hash
 * come from the domain User, and every principal is built through createSpringSecurityUser.
 */
package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserSessionPreferences;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.services.UserSessionPreferencesService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CommonUserDetailsService implements UserDetailsService {

    private final UserService userService;
    private final UserSessionPreferencesService userSessionPreferencesService;

    /**
     * Marker authority for a user with several memberships and no usable remembered choice; it
     * grants no membership permissions.
     */
    public static final String ROLE_PENDING_ACCOUNT_SELECTION = "ROLE_PENDING_ACCOUNT_SELECTION";

    public CommonUserDetailsService(UserService userService, UserSessionPreferencesService userSessionPreferencesService) {
        this.userService = userService;
        this.userSessionPreferencesService = userSessionPreferencesService;
    }

    @Override
    @Transactional
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        Optional<User> existingUser = userService.findByUsernameIgnoreCase(username);

        if (existingUser.isEmpty()) {
            throw new UsernameNotFoundException("No user present with username: " + username);
        } else {
            User user = existingUser.get();

            // A user who asked for a reset and has no hash yet gets a dedicated exception instead
            // of a principal.
            if (user.getForgotPasswordToken() != null && user.getHashedPassword() == null) {
                throw new UserInForgotPasswordSequenceException("A new password was requested for user with username '" + username + "', but the user did not yet configured a new password!");
            }

            List<? extends AccountUser> memberships = userService.getActiveMemberships(user);

            // No active membership means no login, reported with the same exception type as an
            // unknown username.
            if (memberships == null || memberships.isEmpty()) {
                throw new UsernameNotFoundException("User has no active account memberships: " + username);
            }

            if (memberships.size() == 1) {
                AccountUser accountUser = memberships.getFirst();
                List<SimpleGrantedAuthority> authorities = userService
                        .getAuthoritiesFromMembership(accountUser)
                        .stream()
                        .map(SimpleGrantedAuthority::new)
                        .toList();

                // Recording the sole membership keeps the saved preference in step, so if more
                // memberships appear later the next login reuses this one.
                userSessionPreferencesService.saveLastAccountUserId(user.getId(), accountUser.getId());

                return createSpringSecurityUser(user.getUsername(), user.getHashedPassword(), authorities);
            }

            Long lastAccountUserId = userSessionPreferencesService.findByUserId(user.getId())
                    .map(UserSessionPreferences::getLastAccountUserId)
                    .orElse(null);

            if (lastAccountUserId != null) {
                // Null entries are skipped; the saved id must equal one of the currently active
                // memberships.
                Optional<? extends AccountUser> match = memberships.stream()
                        .filter(m -> m != null && lastAccountUserId.equals(m.getId()))
                        .findFirst();

                if (match.isPresent()) {
                    List<SimpleGrantedAuthority> authorities = userService
                            .getAuthoritiesFromMembership(match.get())
                            .stream()
                            .map(SimpleGrantedAuthority::new)
                            .toList();

                    return createSpringSecurityUser(user.getUsername(), user.getHashedPassword(), authorities);
                }
            }

            // Reached with several memberships and either no saved id or one that is no longer
            // active, e.g. saved id 7 while the active ids are 3 and 5.
            List<SimpleGrantedAuthority> pending = new ArrayList<>();
            pending.add(new SimpleGrantedAuthority(ROLE_PENDING_ACCOUNT_SELECTION));
            return createSpringSecurityUser(user.getUsername(), user.getHashedPassword(), pending);
        }
    }

    /**
     * Returns the persistent-token series when the current principal is a
     * {@link PersistentRememberMeToken}; otherwise returns null.
     */
    public String getCurrentRememberMeSeries() {
        Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();

        if (principal instanceof PersistentRememberMeToken token) {
            return token.getSeries();
        }

        return null;
    }

    /**
     * Public and static so other code can build a principal of the same type with chosen
     * authorities.
     */
    public static org.springframework.security.core.userdetails.User createSpringSecurityUser(String username, String hashedPassword, List<SimpleGrantedAuthority> authorities) {
        return new org.springframework.security.core.userdetails.User(username, hashedPassword, authorities);
    }

}
