/*
 * Ties a component's attach and detach to registration of a responsive handler with the current
 * ResponsiveLayout. The constructor hooks both listeners at once, so every later attach registers
 * the handler and every detach unregisters it. When no responsive layout is available at attach
 * time, the handler is instead called directly with onResize(false). The two factory overloads
 * differ only in who handles resizes: a separate handler object, or the component itself.
 */
package be.tallenex.vaadincommon.core.ui.components.responsive;

import be.tallenex.vaadincommon.core.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.core.responsive.ResponsiveLayout;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.AttachNotifier;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.DetachNotifier;

public class ResponsiveComponent<T extends AttachNotifier & DetachNotifier,
        H extends HasResponsiveHandlers> {

    private T component;
    private H hasResponsiveHandlers;

    /**
     * Listeners are added here and never removed, so the pairing lasts for the component's whole
     * life and survives repeated detach and re-attach.
     */
    public ResponsiveComponent(T component, H hasResponsiveHandlers) {
        this.component = component;
        this.hasResponsiveHandlers = hasResponsiveHandlers;
        this.component.addAttachListener(this::handleAttachEvent);
        this.component.addDetachListener(this::handleDetachEvent);
    }

    public static <T extends AttachNotifier & DetachNotifier,
            H extends HasResponsiveHandlers> ResponsiveComponent makeResponsive(T component,
                                                                                H hasResponsiveHandlers) {
        return new ResponsiveComponent<>(component, hasResponsiveHandlers);
    }

    /**
     * Passes the component twice, as the lifecycle source and as the handler, which its combined
     * type bound allows.
     */
    public static <T extends AttachNotifier & DetachNotifier &
            HasResponsiveHandlers> ResponsiveComponent makeResponsive(T component) {
        return new ResponsiveComponent<>(component, component);
    }

    /**
     * registerAndNotify both registers the handler and notifies it; without a layout the handler
     * still gets one onResize(false) call.
     */
    private void handleAttachEvent(AttachEvent attachEvent) {
        ResponsiveLayout.responsiveLayout()
                .ifPresentOrElse(
                        responsiveLayout -> responsiveLayout.registerAndNotify(hasResponsiveHandlers),
                        () -> hasResponsiveHandlers.onResize(false));
    }

    /**
     * Does nothing when no layout is found, matching the attach fallback, which registered
     * nothing.
     */
    private void handleDetachEvent(DetachEvent detachEvent) {
        ResponsiveLayout.responsiveLayout()
                .ifPresent(responsiveLayout -> responsiveLayout.unregister(hasResponsiveHandlers));
    }
}
