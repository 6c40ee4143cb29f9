/*
 * Dialog that resizes in onResize: it fills the viewport on small devices and otherwise takes its
 * preferred pixel size, or auto when none is set. The last reported device class is kept so that
 * the draggability asked for through setDraggable is only applied away from small devices.
 */
package be.tallenex.vaadincommon.core.ui.components;

import be.tallenex.vaadincommon.core.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.core.ui.components.responsive.ResponsiveComponent;

public class ResponsiveDialog extends CommonDialog implements HasResponsiveHandlers {
    private Integer preferredWidth;
    private Integer preferredHeight;

    /**
     * The draggability the developer asked for, only applied when not on a small device
     * (see {@link #applyDraggable()}).
     */
    private boolean draggableRequested;
    private boolean smallDevice;

    public ResponsiveDialog(String title) {
        super(title);

        this.getElement().setAttribute("theme", "fullscreen");

        ResponsiveComponent.makeResponsive(this);
    }

    public ResponsiveDialog(String title, Integer preferredWidth, Integer preferredHeight) {
        this(title);

        // These values are read only in onResize, so a size given here, like one from the setters
        // below, takes effect when onResize next runs.
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
    }

    @Override
    public void onResize(boolean smallDevice) {
        this.smallDevice = smallDevice;
        // Runs before the size changes so that dragging switches off as soon as a small device is
        // reported.
        applyDraggable();
        if (smallDevice) {
            setWidth("100dvw");
            setHeight("100dvh");

            // An inline 5px padding is used on small screens. The else branch removes that inline
            // value and turns the layout's own padding back on.
            getContentLayout().getStyle().set("padding", "5px");
        } else {
            if (this.preferredWidth != null) {
                // A preferred width of 600 becomes "600px"; the height below follows the same
                // rule.
                this.setWidth(this.preferredWidth + "px");
            } else {
                this.setWidth("auto");
            }

            if (this.preferredHeight != null) {
                this.setHeight(this.preferredHeight + "px");
            } else {
                this.setHeight("auto");
            }

            getContentLayout().getStyle().remove("padding");
            getContentLayout().setPadding(true);
        }
    }

    @Override
    public void setDraggable(boolean draggable) {
        draggableRequested = draggable;
        applyDraggable();
    }

    /**
     * Applies the requested draggability, disabled while on a small device; re-applied on each resize.
     */
    private void applyDraggable() {
        super.setDraggable(draggableRequested && !smallDevice);
    }

    /**
     * Stores the value only; the dialog is not resized until onResize runs again.
     */
    public void setPreferredWidth(Integer preferredWidth) {
        this.preferredWidth = preferredWidth;
    }

    public void setPreferredHeight(Integer preferredHeight) {
        this.preferredHeight = preferredHeight;
    }
}
