/*
 * Tracks the browser window width for one Vaadin UI and tells registered HasResponsiveHandlers
 * whether the view counts as a small device. The constructor attaches a resize listener and
 * requests an initial width from the client. Both feed onResizeEvent, which stores the width and
 * flag and then notifies every handler. The static helpers fetch the UI-scoped instance and fall
 * back to defaults when none can be obtained.
 */
package be.tallenex.vaadincommon.responsive;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.shared.Registration;
import com.vaadin.flow.spring.annotation.UIScope;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.support.ScopeNotActiveException;
import org.springframework.stereotype.Component;

@UIScope
@Component
public class ResponsiveLayout {

    private Set<HasResponsiveHandlers> registry;
    private Registration resizeListener;
    private boolean smallDevice;
    private int viewWidth;

    public ResponsiveLayout() {
        registry = new HashSet<>();
        UI ui = UI.getCurrent();
        // Without a current UI or page no listener is attached, so the width stays 0 and handlers
        // are never notified.
        if (ui == null) {
            return;
        }

        Page page = UI.getCurrent().getPage();
        if (page == null) {
            return;
        }

        resizeListener = page.addBrowserWindowResizeListener(
                e -> onResizeEvent(e.getWidth()));
        if (viewWidth == 0) {
            page.retrieveExtendedClientDetails(
                    n -> onResizeEvent(n.getBodyClientWidth()));
        } else {
            onResizeEvent(viewWidth);
        }
    }

    public static Optional<ResponsiveLayout> responsiveLayout() {
        try {
            VaadinService service = VaadinService.getCurrent();
            if (service == null) {
                return Optional.empty();
            }
            return Optional.of(service.getInstantiator().getOrCreate(ResponsiveLayout.class));
        } catch (IllegalStateException | ScopeNotActiveException e) {
            return Optional.empty();
        }
    }

    /**
     * Builds an instance directly, not the UI-scoped bean, so its width, flag and registry are
     * separate from what responsiveLayout() returns.
     */
    public static ResponsiveLayout makeResponsive() {
        return new ResponsiveLayout();
    }

    private void onResizeEvent(int width) {
        viewWidth = width;
        // Widths under 600 pixels count as small: 599 gives true, 600 gives false.
        smallDevice = width < 600;
        onResize(smallDevice);
    }

    protected void onResize(boolean isSmallDevice) {
        for (HasResponsiveHandlers component : registry) {
            component.onResize(isSmallDevice);
        }
    }

    public void register(HasResponsiveHandlers component) {
        registry.add(component);
    }

    public void unregister(HasResponsiveHandlers component) {
        registry.remove(component);
    }

    public static boolean isSmallDevice() {
        return responsiveLayout().map(r -> r.smallDevice).orElse(false);
    }

    public static Integer getWidthInPixels() {
        // This is null when no instance is available, and 0 before the first width arrives.
        return responsiveLayout().map(r -> r.viewWidth).orElse(null);
    }
}
