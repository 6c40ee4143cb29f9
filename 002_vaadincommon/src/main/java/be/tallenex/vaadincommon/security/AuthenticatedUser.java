/*
 * Gives views access to the signed-in user. get and exists both ask AuthenticationService, and
 * logout hands over to Vaadin's AuthenticationContext.
 */
package be.tallenex.vaadincommon.security;

import be.tallenex.vaadincommon.data.IUser;
import be.tallenex.vaadincommon.services.AuthenticationService;
import be.tallenex.vaadincommon.services.IAuthenticatedUser;

import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.spring.security.AuthenticationContext;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AuthenticatedUser implements IAuthenticatedUser {
    private final AuthenticationService authenticationService;
    private final AuthenticationContext authenticationContext;

    public AuthenticatedUser(AuthenticationContext authenticationContext, AuthenticationService authenticationService) {
        this.authenticationContext = authenticationContext;
        this.authenticationService = authenticationService;
    }

    /**
     * Fetches the bean through the current VaadinService's instantiator, so it must be called
     * while a VaadinService is current, such as on a UI request thread.
     */
    public static AuthenticatedUser authenticatedUser() {
        return VaadinService.getCurrent()
                .getInstantiator().getOrCreate(AuthenticatedUser.class);
    }

    public Optional<IUser> get() {
        return authenticationService.get();
    }

    public void logout() {
        authenticationContext.logout();
    }

    /**
     * True exactly when AuthenticationService.get() yields a user.
     */
    @Override
    public boolean exists() {
        return authenticationService.get().isPresent();
    }

}
