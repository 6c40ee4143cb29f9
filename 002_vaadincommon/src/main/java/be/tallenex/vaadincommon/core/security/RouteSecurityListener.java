/*
 * Hooks into every new Vaadin UI. When the UI is created, it fills the per-session SessionContext
 * from the selected account user and applies that user's colour theme. On each navigation, it
 * requests the browser time zone once, holds a user who still has to pick an account on
 * select-account, and sends an authenticated user on the empty root path to the default route. The
 * session context is keyed on the selected account user id, so switching accounts reloads the
 * account, licence and configuration data. A UI created after logout cleans the context up
 * instead.
 */
package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.config.configoptions.ColorSchemeConfig;
import be.tallenex.vaadincommon.core.config.configoptions.ColorSchemePaletteConfig;
import be.tallenex.vaadincommon.core.config.configoptions.ContextPropertiesFactory;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.services.AuthenticationService;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.session.SessionContextContent;
import be.tallenex.vaadincommon.core.session.SessionContextContentFactory;
import be.tallenex.vaadincommon.core.session.SessionLicenseDetails;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterListener;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.auth.AccessAnnotationChecker;


import org.springframework.stereotype.Component;

@Component
public class RouteSecurityListener implements BeforeEnterListener, VaadinServiceInitListener {

    private final AuthenticationService authenticationService;
    private final AccessAnnotationChecker accessAnnotationChecker;
    private final SessionContextContentFactory sessionContextContentFactory;
    /**
     * This is the library's own application context, not Spring's. It supplies the default route
     * and the optional resolver for it.
     */
    private final be.tallenex.vaadincommon.core.ApplicationContext applicationContext;
    private final AccountUserRepository accountUserRepository;
    private final LicenseService licenseService;
    private final ConfigurationService configurationService;
    private final ContextPropertiesFactory contextPropertiesFactory;

    public RouteSecurityListener(AuthenticationService authenticationService,
                                 AccessAnnotationChecker accessAnnotationChecker,
                                 SessionContextContentFactory sessionContextContentFactory,
                                 be.tallenex.vaadincommon.core.ApplicationContext applicationContext,
                                 AccountUserRepository accountUserRepository,
                                 LicenseService licenseService,
                                 ConfigurationService configurationService,
                                 ContextPropertiesFactory contextPropertiesFactory) {
        this.authenticationService = authenticationService;
        this.accessAnnotationChecker = accessAnnotationChecker;
        this.sessionContextContentFactory = sessionContextContentFactory;
        this.applicationContext = applicationContext;
        this.accountUserRepository = accountUserRepository;
        this.licenseService = licenseService;
        this.configurationService = configurationService;
        this.contextPropertiesFactory = contextPropertiesFactory;
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        if (authenticationService.isAuthenticated()) {
            // This runs before the forward checks below, so the time zone is requested even on a
            // navigation that gets forwarded.
            initializeClientTimezone(event, SessionContext.sessionContext());
        }

        // Force-forward to account selection when pending but not yet on that page
        if (authenticationService.isAuthenticated()) {
            org.springframework.security.core.Authentication auth =
                    org.springframework.security.core.context.SecurityContextHolder.getContext().getAuthentication();
            // A pending selection is recognised only by the literal authority
            // ROLE_PENDING_ACCOUNT_SELECTION in the current security context.
            boolean pending = auth != null && auth.getAuthorities().stream()
                    .anyMatch(a -> "ROLE_PENDING_ACCOUNT_SELECTION".equals(a.getAuthority()));
            String path = event.getLocation().getPath();
            // Leaving select-account itself out avoids an endless forward loop. The return skips
            // the default-route step, so a pending user on the root path lands on select-account,
            // not on the default route.
            if (pending && (path == null || !path.equals("select-account"))) {
                event.forwardTo("select-account");
                return;
            }
        }

        // Forward authenticated users on the empty root path to the default route
        if (event.getLocation().getPath().isEmpty()
                && (applicationContext.getDefaultRouteResolver() != null || applicationContext.getDefaultRoute() != null)) {
            if (authenticationService.isAuthenticated()) {
                String defaultRoute = null;
                if (applicationContext.getDefaultRouteResolver() != null) {
                    defaultRoute = applicationContext.getDefaultRouteResolver().resolve();
                }
                // The static default route is used when no resolver is set or when the resolver
                // returns null.
                if (defaultRoute == null) {
                    defaultRoute = applicationContext.getDefaultRoute();
                }
                event.forwardTo(defaultRoute);
            }
        }
    }

    /**
     * Initialize client time zone if not yet done
     */
    private static void initializeClientTimezone(BeforeEnterEvent event, SessionContext sessionContext) {
        // The script only runs while no zone is stored. Its answer arrives asynchronously, so a
        // navigation handled before the browser replies still sees no zone and sends the request
        // again.
        if (sessionContext.getClientTimeZone() == null) {
            com.vaadin.flow.component.UI ui = event.getUI();
            ui.getPage().executeJs("return Intl.DateTimeFormat().resolvedOptions().timeZone;")
                    .then(String.class, sessionContext::setClientTimeZone);
        }
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        event.getSource().addUIInitListener(uiEvent -> {
            // The order matters. The context is filled first because applyUserTheme reads its
            // properties, and the navigation listener is added last, so the first navigation
            // already sees the filled context.
            initializeSessionContextIfNeeded();
            applyUserTheme(uiEvent.getUI());
            uiEvent.getUI().addBeforeEnterListener(this);
        });
    }

    /**
     * Applies the resolved color scheme and color palette to the UI.
     */
    private void applyUserTheme(com.vaadin.flow.component.UI ui) {
        be.tallenex.vaadincommon.core.config.configoptions.ContextProperties properties =
                SessionContext.sessionContext().getProperties();
        // Properties stay null until an account user has been loaded into the session context. In
        // that case the UI keeps its default theme.
        if (properties == null) {
            return;
        }
        // Color scheme
        ColorSchemeConfig.resolve(properties).ifPresent(ui.getPage()::setColorScheme);
        // Color palette
        ColorSchemePaletteConfig.apply(ui, properties);
    }

    private void initializeSessionContextIfNeeded() {
        SessionContext sessionContext = SessionContext.sessionContext();

        // For a user who is not logged in, the else branch below cleans up a context that was
        // initialized earlier, for example after logout.
        if (authenticationService.isAuthenticated()) {
            // Only re-initialize when the selected account user has changed (or is not yet set).
            authenticationService.getSelectedAccountUserId().ifPresent(accountUserId -> {
                // Comparing the ids means each new UI only costs this check, while a change of
                // selected account triggers a full reload of the fields below.
                if (sessionContext.getAccountUserId() == null
                        || !sessionContext.getAccountUserId().equals(accountUserId)) {
                    // The id is set before the lookup. If no account user is found, the id stays
                    // recorded and the other fields are not loaded again for it on later UIs.
                    sessionContext.setAccountUserId(accountUserId);

                    accountUserRepository.findById(accountUserId).ifPresent(accountUser -> {
                        sessionContext.setAccountId(accountUser.getAccount().getId());
                        sessionContext.setAccountName(accountUser.getAccount().getName());
                        sessionContext.setUserId(accountUser.getUser().getId());
                        SessionLicenseDetails licenseDetails = licenseService.getCurrentLicenseDetailsForMember(accountUser.getAccount().getId(), accountUser.getUser().getId());
                        // The configuration loaded for this account user becomes the
                        // ContextProperties that applyUserTheme later reads.
                        sessionContext.setProperties(contextPropertiesFactory.createContextProperties(configurationService.loadProperties(accountUser)));
                        sessionContext.setLicenseDetails(licenseDetails);
                    });
                }
            });

            // Initialize the session context if not yet done
            if (!sessionContext.isInitialized()) {
                // This only runs the first time for the session context. A later account change
                // updates the fields above but does not rebuild this content.
                SessionContextContent sessionContextContent = sessionContextContentFactory.createSessionContextContent(sessionContext);
                sessionContext.initialize(sessionContextContent);
            }
        } else if (sessionContext.isInitialized()) {
            // User is not authenticated, clean up session context
            sessionContext.cleanup();
        }
    }

}
