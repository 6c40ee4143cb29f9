package be.tallenex.vaadincommon.core.exceptions;

import be.tallenex.vaadincommon.core.services.AuthenticationService;
import be.tallenex.vaadincommon.core.views.DefaultLayoutContent;
import be.tallenex.vaadincommon.core.views.ViewAccessChecker;
import be.tallenex.vaadincommon.core.views.usermanagement.login.LoginView;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.RouteBaseData;
import com.vaadin.flow.router.RouteData;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.VaadinSession;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommonVaadinServiceInitListener implements VaadinServiceInitListener {

    private final CommonErrorHandler commonErrorHandler;
    private final ViewAccessChecker viewAccessChecker;
    private final Supplier<Optional<Long>> selectedAccountUser;
    private final Supplier<List<RouteData>> menuRoutes;

    @Autowired
    public CommonVaadinServiceInitListener(CommonErrorHandler commonErrorHandler,
                                           ViewAccessChecker viewAccessChecker,
                                           AuthenticationService authenticationService) {
        this(commonErrorHandler, viewAccessChecker,
                authenticationService::getSelectedAccountUserId, DefaultLayoutContent::menuRoutesInOrder);
    }

    /**
     * Lets the root redirect run with plain suppliers instead of the authentication service and
     * the static menu.
     */
    CommonVaadinServiceInitListener(CommonErrorHandler commonErrorHandler,
                                    ViewAccessChecker viewAccessChecker,
                                    Supplier<Optional<Long>> selectedAccountUser,
                                    Supplier<List<RouteData>> menuRoutes) {
        this.commonErrorHandler = commonErrorHandler;
        this.viewAccessChecker = viewAccessChecker;
        this.selectedAccountUser = selectedAccountUser;
        this.menuRoutes = menuRoutes;
    }

    /**
     * Runs once per VaadinService; the listeners registered here apply to every later index page,
     * session and UI.
     */
    @Override
    public void serviceInit(ServiceInitEvent event) {
        // Stores the initial viewport width in a cookie
        event.addIndexHtmlRequestListener(indexHtmlResponse -> indexHtmlResponse.getDocument()
                .body().prepend("<script>document.cookie='vw='+window.innerWidth+';path=/;SameSite=Strict'</script>")
        );

        // Every new session uses the shared error handler bean.
        event.getSource().addSessionInitListener(sessionInitEvent -> {
            VaadinSession session = sessionInitEvent.getSession();
            session.setErrorHandler(commonErrorHandler);
        });

        // Navigation to the root route is redirected for every UI
        event.getSource().addUIInitListener(uiEvent -> uiEvent.getUI()
                .addBeforeEnterListener(this::handleRootNavigation));
    }

    /**
     * Redirects navigation to the root route: unauthenticated users go to the
     * login page, users with a selected account go to the first menu view they
     * may access (or stay on the root route when there is none).
     */
    void handleRootNavigation(BeforeEnterEvent event) {
        String path = event.getLocation().getPath();
        // Only the root route ("" or "/") is redirected; every other path passes through
        // untouched.
        if (!path.isEmpty() && !path.equals("/")) {
            return;
        }

        if (viewAccessChecker.getUserDetails().isEmpty()) {
            event.forwardTo(LoginView.class);
            return;
        }

        // No account selected yet -> stay on the root route
        if (selectedAccountUser.get().isEmpty()) {
            return;
        }

        Optional<Class<? extends com.vaadin.flow.component.Component>> firstAccessible = firstAccessibleMenuView(
                menuRoutes.get(), viewAccessChecker::hasAccessToView);
        // A logged-in user with no accessible menu view stays on the root route, whose own access
        // check forwards the refusal to access-denied: LoginView would send a logged-in user
        // straight back here.
        if (firstAccessible.isPresent()) {
            event.forwardTo(firstAccessible.get());
        }
    }

    /**
     * Returns the first menu view, in menu order, that is accessible. The first
     * registered menu view is not necessarily accessible for the current user.
     */
    static Optional<Class<? extends com.vaadin.flow.component.Component>> firstAccessibleMenuView(
            List<RouteData> menuRoutesInOrder,
            Predicate<Class<?>> accessible) {
        // Empty when the list is empty or no navigation target passes the predicate.
        return menuRoutesInOrder.stream()
                .map(RouteBaseData::getNavigationTarget)
                .filter(accessible)
                .findFirst();
    }
}
