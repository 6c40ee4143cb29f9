package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.data.UserRepository;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * Redirects users to the change-password view whenever their account is flagged as
 * needing a password change. The change-password, logout and login locations stay
 * allowed so the redirect does not lock the user in, and so does select-account, where
 * RouteSecurityListener holds a user who has yet to pick an account.
 */
@Component
public class PasswordChangeRequiredListener implements VaadinServiceInitListener {

    private static final Logger logger = LoggerFactory.getLogger(PasswordChangeRequiredListener.class);

    private final AuthenticatedUser authenticatedUser;
    private final UserRepository userRepository;

    public PasswordChangeRequiredListener(AuthenticatedUser authenticatedUser, UserRepository userRepository) {
        this.authenticatedUser = authenticatedUser;
        this.userRepository = userRepository;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        event.getSource().addUIInitListener(uiEvent ->
                uiEvent.getUI().addBeforeEnterListener(this::beforeEnter));
    }

    void beforeEnter(BeforeEnterEvent event) {
        String location = event.getLocation().getPath();
        // Skipping these paths avoids a forward loop to change-password (and, for select-account,
        // one with RouteSecurityListener) and keeps logout and login reachable.
        if (location.equals("change-password") || location.equals("logout")
                || location.startsWith("logout") || location.equals("login") || location.equals("select-account")) {
            return;
        }
        try {
            // Navigation is only changed when the repository reports TRUE. Anonymous users,
            // unknown users, an empty result and false all pass.
            authenticatedUser.getUserDetails()
                    .map(UserDetails::getUsername)
                    .flatMap(userRepository::isPasswordChangeRequired)
                    .filter(Boolean.TRUE::equals)
                    .ifPresent(required -> event.forwardTo("change-password"));
        } catch (Exception e) {
            // A failing lookup skips the check for this navigation only, instead of breaking every
            // view.
            logger.warn("Password-change check skipped for this navigation", e);
        }
    }
}
