/*
 * Assembles a full-size vertical layout from an optional top component and a body that takes the
 * remaining height. Components are added in call order, so withTop must come before withBody for
 * the top to sit above it.
 */
package be.tallenex.vaadincommon.core.ui;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class VerticalLayoutBuilder {

    private VerticalLayout  verticalLayout = new VerticalLayout();

    /**
     * Spacing, padding and size are applied here, and each call returns the same layout instance.
     */
    public VerticalLayout build() {
        verticalLayout.setSpacing(false);
        verticalLayout.setPadding(false);
        verticalLayout.setSizeFull();
        return verticalLayout;
    }

    public VerticalLayoutBuilder withTop(Component top) {
        // A null top is skipped, so callers can pass an optional header directly.
        if (top != null) {
            verticalLayout.add(top);
        }
        return this;
    }

    public VerticalLayoutBuilder withBody(Component body) {
        verticalLayout.add(body);
        // A flex grow of 1 lets the body fill the height left after the top.
        verticalLayout.setFlexGrow(1, body);
        return this;
    }

}
