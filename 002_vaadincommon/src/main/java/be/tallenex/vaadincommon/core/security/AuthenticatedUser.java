/*
 * Wraps Vaadin's AuthenticationContext for security-level questions: whether anyone is logged in,
 * which UserDetails they have, and logging out. The domain User lookup is delegated to
 * AuthenticationService.
 */
package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.services.AuthenticationService;
import be.tallenex.vaadincommon.core.services.IAuthenticatedUser;

import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.spring.security.AuthenticationContext;

import java.util.Optional;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * Gives access to the user that is currently logged in.
 */
@Component
public class AuthenticatedUser implements IAuthenticatedUser {

    private final AuthenticationService authenticationService;
    private final AuthenticationContext authenticationContext;

    public AuthenticatedUser(AuthenticationContext authenticationContext, AuthenticationService authenticationService) {
        this.authenticationContext = authenticationContext;
        this.authenticationService = authenticationService;
    }

    /**
     * Static access for code that cannot inject beans; it needs a current VaadinService and
     * returns the instance the instantiator yields for this class.
     */
    public static AuthenticatedUser authenticatedUser() {
        return VaadinService.getCurrent().getInstantiator().getOrCreate(AuthenticatedUser.class);
    }

    public Optional<UserDetails> getUserDetails() {
        // Empty when nobody is authenticated or the principal is not a UserDetails.
        return authenticationContext.getAuthenticatedUser(UserDetails.class);
    }

    public Optional<User> get() {
        // The domain user comes from AuthenticationService, not from the security principal.
        return authenticationService.get();
    }

    public void logout() {
        authenticationContext.logout();
    }

    @Override
    public boolean exists() {
        return authenticationContext.isAuthenticated();
    }

}
