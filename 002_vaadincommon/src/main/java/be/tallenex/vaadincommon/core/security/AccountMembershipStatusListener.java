/*
 * Hooks a membership check into every Vaadin UI. At service start it adds a UI-init listener,
 * which attaches beforeEnter to each new UI. beforeEnter reads the selected membership id from
 * AuthenticationService and asks AccountUserRepository for its session row. It calls
 * AuthenticatedUser.logout when that row says the membership may not stay logged in.
 */
package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.SessionMembershipRow;
import be.tallenex.vaadincommon.core.services.AuthenticationService;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Revalidates the selected membership on every navigation and logs out when the membership
 * may no longer stay logged in. Login, logout, change-password and select-account are skipped.
 * Failures of the check only log a warning and let the navigation continue.
 */
@Component
public class AccountMembershipStatusListener implements VaadinServiceInitListener {

    private static final Logger logger = LoggerFactory.getLogger(AccountMembershipStatusListener.class);

    private final AuthenticationService authenticationService;
    private final AuthenticatedUser authenticatedUser;
    private final AccountUserRepository accountUserRepository;

    public AccountMembershipStatusListener(AuthenticationService authenticationService,
            AuthenticatedUser authenticatedUser,
            AccountUserRepository accountUserRepository) {
        this.authenticationService = authenticationService;
        this.authenticatedUser = authenticatedUser;
        this.accountUserRepository = accountUserRepository;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        event.getSource().addUIInitListener(uiEvent ->
                uiEvent.getUI().addBeforeEnterListener(this::beforeEnter));
    }

    void beforeEnter(BeforeEnterEvent event) {
        String path = event.getLocation().getPath();
        // startsWith("logout") also exempts any path that begins with those letters, such as
        // "logout-confirm".
        if (path.equals("login") || path.equals("logout") || path.startsWith("logout")
                || path.equals("change-password") || path.equals("select-account")) {
            return;
        }

        try {
            // No selected membership id means nothing is checked and the user stays logged in.
            authenticationService.getSelectedAccountUserId().ifPresent(accountUserId -> {
                boolean stillActive = accountUserRepository.findSessionMembershipRow(accountUserId)
                        .map(SessionMembershipRow::mayStayLoggedIn)
                        .orElse(false);
                if (!stillActive) {
                    authenticatedUser.logout();
                }
            });
        } catch (Exception e) {
            logger.warn("Membership check skipped for this navigation", e);
        }
    }
}
