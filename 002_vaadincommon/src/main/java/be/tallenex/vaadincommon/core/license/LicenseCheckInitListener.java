/*
 * Guards Vaadin navigation. When the service starts, it attaches a before-enter listener to each
 * new UI, and that listener asks the view access checker whether the target view may be opened. On
 * a denial it forwards to the "access-denied" route, passing the denial code as the "reason" query
 * parameter. Otherwise, if the navigation already carries an error whose cause looks like an
 * access denial, it forwards to AccessDeniedView.
 */
package be.tallenex.vaadincommon.core.license;

import be.tallenex.vaadincommon.core.security.AccessDeniedException;
import be.tallenex.vaadincommon.core.views.AccessDeniedView;
import be.tallenex.vaadincommon.core.views.ViewAccessChecker;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.ErrorParameter;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class LicenseCheckInitListener implements VaadinServiceInitListener {

    private final ViewAccessChecker viewAccessChecker;

    public LicenseCheckInitListener(ViewAccessChecker viewAccessChecker) {
        this.viewAccessChecker = viewAccessChecker;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        // Before-enter listeners belong to a single UI, so each new UI gets its own listener, and
        // it runs on every navigation in that UI.
        event.getSource().addUIInitListener(uiEvent -> {
            UI ui = uiEvent.getUI();
            ui.addBeforeEnterListener(this::handleBeforeEnter);
        });
    }

    private void handleBeforeEnter(BeforeEnterEvent event) {
        var targetView = event.getNavigationTarget();
        if (targetView != null) {
            try {
                viewAccessChecker.verifyAccessToView(targetView);
            } catch (AccessDeniedException e) {
                // The code's enum name becomes the value of the "reason" parameter. The return
                // that follows skips the error check, so only one forward is issued.
                event.forwardTo("access-denied", new QueryParameters(
                        Map.of("reason", List.of(e.getCode().name()))));
                return;
            }
        }

        ErrorParameter<?> errorParameter = event.getErrorParameter();
        if (errorParameter != null) {
            var exception = errorParameter.getCaughtException();
            if (isAccessDenied(exception)) {
                event.forwardTo(AccessDeniedView.class);
            }
        }
    }

    /**
     * Matches Vaadin's own AccessDeniedException by type, and any other throwable by phrases in
     * its message. A null throwable or a null message yields false.
     */
    public static boolean isAccessDenied(Throwable throwable) {
        if (throwable == null) return false;
        if (throwable instanceof com.vaadin.flow.router.AccessDeniedException) return true;
        var message = throwable.getMessage();
        return message != null && (
            message.contains("Access is denied") ||
            message.contains("Access denied") ||
            message.contains("Reason: Access is denied by annotations")
        );
    }
}
