/*
 * Keeps the per-session SessionContext in step with login state on each navigation, and sends an
 * empty path to the configured default route. serviceInit attaches this object as a before-enter
 * listener to each UI as it is created. beforeEnter then initialises the context once after login,
 * records the browser time zone, and cleans the context up when no user is authenticated.
 */
package be.tallenex.vaadincommon.security;

import be.tallenex.vaadincommon.ApplicationContext;
import be.tallenex.vaadincommon.services.AuthenticationService;
import be.tallenex.vaadincommon.session.SessionContext;
import be.tallenex.vaadincommon.session.SessionContextContentFactory;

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
    private final ApplicationContext applicationContext;

    public RouteSecurityListener(AuthenticationService authenticationService, AccessAnnotationChecker accessAnnotationChecker, SessionContextContentFactory sessionContextContentFactory, ApplicationContext applicationContext) {
        this.authenticationService = authenticationService;
        this.accessAnnotationChecker = accessAnnotationChecker;
        this.sessionContextContentFactory = sessionContextContentFactory;
        this.applicationContext = applicationContext;
    }

    @Override
    public void beforeEnter(BeforeEnterEvent beforeEnterEvent) {
        var sessionContext = SessionContext.sessionContext();
        if (authenticationService.isAuthenticated()) {
            // The context is initialised only once, and later navigations reuse its content.
            if (!sessionContext.isInitialized()) {
                var sessionContextContent = sessionContextContentFactory.createSessionContextContent(sessionContext);
                sessionContext.initialize(sessionContextContent);
            }
            initializeClientTimezone(beforeEnterEvent, sessionContext);
        } else {
            // Reached on navigation after authentication is gone, so content created for an
            // earlier login is dropped.
            if (sessionContext.isInitialized()) {
                sessionContext.cleanup();
            }
        }
        // sending to the default route if the path is empty
        if (beforeEnterEvent.getLocation().getPath().isEmpty()
                && applicationContext.getDefaultRoute() != null
                && authenticationService.isAuthenticated() ) {
            // This applies only to authenticated users with a default route. An authenticated
            // request for the root path lands on the default route, while an anonymous one stays.
            beforeEnterEvent.forwardTo(applicationContext.getDefaultRoute());
        }
    }

    private static void initializeClientTimezone(BeforeEnterEvent beforeEnterEvent, SessionContext sessionContext) {
        if (sessionContext.getClientTimeZone() == null) {
            var ui = beforeEnterEvent.getUI();
            // The query is asynchronous: its reply arrives after this navigation, so the time zone
            // is still null during it. Navigations made before the reply each send the query
            // again.
            ui.getPage().executeJs("return Intl.DateTimeFormat().resolvedOptions().timeZone;")
                    .then(String.class, sessionContext::setClientTimeZone);
        }
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        event.getSource().addUIInitListener(uiInitEvent -> uiInitEvent.getUI().addBeforeEnterListener(this));
    }
}
