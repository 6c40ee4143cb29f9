/*
 * Tracks the browser window width for a component while it is attached and tells a handler whether
 * the width is under 600 pixels. The constructor hooks the component's attach and detach events.
 * Attaching registers a window resize listener and reports an initial width. Detaching removes
 * that listener. Each width passes through onResizeEvent, which stores it and forwards the
 * small-device flag.
 */
package be.tallenex.vaadincommon.responsive;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.AttachNotifier;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.DetachNotifier;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.BrowserWindowResizeEvent;
import com.vaadin.flow.component.page.ExtendedClientDetails;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.shared.Registration;


public class ResponsiveView<T extends AttachNotifier & DetachNotifier, H extends HasResponsiveHandlers> {

    private T component;
    private H hasResponsiveHandlers;
    private Registration resizeListener;
    private boolean smallDevice;
    private int viewWidth;

    public ResponsiveView(T component, H hasResponsiveHandlers) {
        this.component = component;
        this.hasResponsiveHandlers = hasResponsiveHandlers;
        this.component.addAttachListener(new ComponentEventListener<AttachEvent>() {
            @Override
            public void onComponentEvent(AttachEvent attachEvent) {
                ResponsiveView.this.handleAttachEvent(attachEvent);
            }
        });
        this.component.addDetachListener(new ComponentEventListener<DetachEvent>() {
            @Override
            public void onComponentEvent(DetachEvent detachEvent) {
                ResponsiveView.this.handleDetachEvent(detachEvent);
            }
        });
    }

    /**
     * Creates a view where the component and the handler are separate objects.
     */
    public static <T extends AttachNotifier & DetachNotifier, H extends HasResponsiveHandlers> ResponsiveView makeResponsive(T component, H hasResponsiveHandlers) {
        return new ResponsiveView<T, H>(component, hasResponsiveHandlers);
    }

    /**
     * Creates a view for a component that is its own handler.
     */
    public static <T extends AttachNotifier & DetachNotifier & HasResponsiveHandlers> ResponsiveView makeResponsive(T component) {
        return new ResponsiveView<T, T>(component, component);
    }

    // This method is called when the component attached.
    private void handleAttachEvent(AttachEvent attachEvent) {
        UI ui = UI.getCurrent();
        if (ui == null) {
            return;
        }
        Page page = UI.getCurrent().getPage();
        if (page == null) {
            return;
        }
        // The registration is kept so that detaching can remove it, and each attach adds a fresh
        // one.
        resizeListener = page.addBrowserWindowResizeListener((BrowserWindowResizeEvent event) -> onResizeEvent(event.getWidth()));
        // A zero width means nothing has been measured yet, so the width is fetched asynchronously
        // from the client; on a later re-attach the last known width is reported at once.
        if (viewWidth == 0) {
            page.retrieveExtendedClientDetails(
                    (ExtendedClientDetails details) -> onResizeEvent(details.getBodyClientWidth()));
        } else {
            onResizeEvent(viewWidth);
        }
    }

    // This method is called when the component is detached.
    private void handleDetachEvent(DetachEvent detachEvent) {
        // Without the null check, a detach with no registered listener, for example when no UI was
        // current at attach time, would fail.
        if (resizeListener != null) {
            resizeListener.remove();
            resizeListener = null;
        }
    }

    private void onResizeEvent(int width) {
        viewWidth = width;
        // For example, 599 gives true and 600 gives false.
        smallDevice = width < 600;
        onResize(smallDevice);
    }

    protected void onResize(boolean smallDevice) {
        this.hasResponsiveHandlers.onResize(smallDevice);
    }

    /**
     * This stays false until the first width is reported.
     */
    public boolean isSmallDevice() {
        return smallDevice;
    }
}
