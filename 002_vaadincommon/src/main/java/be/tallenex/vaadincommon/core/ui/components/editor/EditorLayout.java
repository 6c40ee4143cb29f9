/*
 * Collects optional header, content and footer components and, when asComponent is called, stacks
 * them in a vertical layout with no spacing, margin or padding. The content sits in its own
 * scrolling wrapper that takes the remaining height. The setters only store references, so they
 * must be called before asComponent, and each call to it builds a new layout around the same
 * stored components.
 */
package be.tallenex.vaadincommon.core.ui.components.editor;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class EditorLayout {
    private Component headerComponent;
    private Component contentComponent;
    private Component buttonsComponent;

    public void setHeaderComponent(Component headerComponent) {
        this.headerComponent = headerComponent;
    }

    public void setContentComponent(Component contentComponent) {
        this.contentComponent = contentComponent;
    }

    /**
     * The footer is kept in the buttonsComponent field; it is added last, below the content.
     */
    public void setFooterComponent(Component buttonsComponent) {
        this.buttonsComponent = buttonsComponent;
    }

    public Component asComponent() {
        var verticalLayout = new VerticalLayout();
        verticalLayout.getElement().setAttribute("data-testid", "editor-layout");
        verticalLayout.getElement().setAttribute("style", "width:100%;height:100%;");
        verticalLayout.setSpacing(false);
        verticalLayout.setMargin(false);
        verticalLayout.setPadding(false);
        if (headerComponent != null) {
            verticalLayout.add(headerComponent);
        }
        // The wrapper is created even when there is no content, so the growing middle area still
        // fills the space and keeps the footer at the bottom.
        final VerticalLayout contentLayout =
                contentComponent == null ? new VerticalLayout() : new VerticalLayout(contentComponent);
        contentLayout.getStyle().set("overflow-y", "auto");
        verticalLayout.add(contentLayout);
        // Flex grow 1 gives the wrapper all leftover height, and its overflow-y auto makes long
        // content scroll inside it instead of pushing the footer out of view.
        verticalLayout.setFlexGrow(1.0, contentLayout);
        if (buttonsComponent != null) {
            verticalLayout.add(buttonsComponent);
        }

        return verticalLayout;
    }
}
