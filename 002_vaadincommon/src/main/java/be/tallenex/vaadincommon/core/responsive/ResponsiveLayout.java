/*
 * Tracks one UI's browser viewport width, classifies it as small when below
 * UiUtil.MOBILE_BREAKPOINT, and pushes that flag to every registered HasResponsiveHandlers. The
 * constructor finds a starting width from a "vw" request cookie, then from a session attribute,
 * then from an asynchronous client-details query. Later widths come from the window resize
 * listener. Every width goes through onResizeEvent, which stores it in the session so a refreshed
 * page can start from it, and then notifies handlers. Static accessors fetch the UI-scoped
 * instance through the Vaadin instantiator and fall back to defaults when none is reachable.
 */
package be.tallenex.vaadincommon.core.responsive;

import be.tallenex.vaadincommon.core.util.UiUtil;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.shared.Registration;
import com.vaadin.flow.spring.annotation.UIScope;

import jakarta.servlet.http.Cookie;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.support.ScopeNotActiveException;
import org.springframework.stereotype.Component;

@UIScope
@Component
public class ResponsiveLayout {

    /**
     * Handlers notified on each width change; because this is a set, registering the same handler
     * twice keeps one entry.
     */
    private Set<HasResponsiveHandlers> registry = new HashSet<>();
    private Registration resizeListener;
    private boolean smallDevice;
    /**
     * Zero until the first width arrives, so getWidthInPixels can return 0.
     */
    private int viewWidth;
    private static final String SESSION_KEY = "responsiveLayout.viewWidth";

    public ResponsiveLayout() {
        UI ui = UI.getCurrent();
        // Without a current UI or page, no listener is added and no width is ever recorded for
        // this instance.
        if (ui == null) return;
        Page page = UI.getCurrent().getPage();
        if (page == null) return;
        // Registered before the initial width is known, so later resizes are always tracked.
        this.resizeListener = page.addBrowserWindowResizeListener(event -> onResizeEvent(event.getWidth()));

        // Check viewport cookie first
        Integer cookieWidth = readViewportCookieWidth();
        // A cookie width wins and skips both the session lookup and the browser round trip.
        if (cookieWidth != null) {
            onResizeEvent(cookieWidth);
            return;
        }

        // Try to get width from session cache (survives page refreshes)
        Integer cachedWidth = (Integer) VaadinSession.getCurrent().getAttribute(SESSION_KEY);
        if (cachedWidth != null) {
            onResizeEvent(cachedWidth);
        } else {
            // First time - retrieve from browser
            page.retrieveExtendedClientDetails(details -> onResizeEvent(details.getWindowInnerWidth()));
        }
    }

    /**
     * Returns the first "vw" cookie whose value parses as an int. A non-numeric value is skipped
     * and the search goes on. Null means there is no usable cookie or the request is not a servlet
     * request.
     */
    private Integer readViewportCookieWidth() {
        VaadinRequest request = VaadinRequest.getCurrent();
        if (request instanceof VaadinServletRequest servletRequest) {
            Cookie[] cookies = servletRequest.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if ("vw".equals(cookie.getName())) {
                        try {
                            return Integer.parseInt(cookie.getValue());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        }
        return null;
    }

    public static Optional<ResponsiveLayout> responsiveLayout() {
        try {
            VaadinService service = VaadinService.getCurrent();
            if (service == null) return Optional.empty();
            return Optional.of(service.getInstantiator().getOrCreate(ResponsiveLayout.class));
        } catch (IllegalStateException | ScopeNotActiveException e) {
            return Optional.empty();
        }
    }

    public static ResponsiveLayout makeResponsive() {
        return new ResponsiveLayout();
    }

    private void onResizeEvent(int width) {
        this.viewWidth = width;
        // Strict comparison: a width equal to the breakpoint counts as not small.
        this.smallDevice = width < UiUtil.MOBILE_BREAKPOINT;

        // Store width in session (survives page refreshes)
        VaadinSession session = VaadinSession.getCurrent();
        if (session != null) {
            session.setAttribute(SESSION_KEY, width);
        }

        // Continue with normal responsive handling
        onResize(smallDevice);
    }

    protected void onResize(boolean smallDevice) {
        for (HasResponsiveHandlers component : registry) {
            component.onResize(smallDevice);
        }
    }

    public void register(HasResponsiveHandlers component) {
        this.registry.add(component);
    }

    public void registerAndNotify(HasResponsiveHandlers component) {
        this.registry.add(component);
        // Before any width arrives this passes false, the field default.
        component.onResize(this.smallDevice);
    }

    public void unregister(HasResponsiveHandlers component) {
        this.registry.remove(component);
    }

    public static boolean isSmallDevice() {
        return responsiveLayout().map(responsiveLayout -> responsiveLayout.smallDevice)
                .orElse(false);
    }

    public static Integer getWidthInPixels() {
        return responsiveLayout()
                .map(responsiveLayout -> responsiveLayout.viewWidth)
                .orElse(null);
    }


}
