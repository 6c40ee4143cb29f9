package be.tallenex.vaadincommon.core.ui.components;

import be.tallenex.vaadincommon.core.ui.size.Size;
import be.tallenex.vaadincommon.core.ui.util.UIUtils;
import be.tallenex.vaadincommon.core.ui.util.css.Overflow;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

/**
 * A FlexLayout that takes its padding, spacing and overflow as theme sizes and CSS values instead
 * of raw style strings.
 */
public class FlexBoxLayout extends FlexLayout {

    public FlexBoxLayout(Component... components) {
        super(components);
    }

    /**
     * Sets each padding side the size names (e.g. top and bottom for a Vertical size) to the size's
     * variable. Sides the size does not name keep their padding.
     */
    public void setPadding(Size padding) {
        for (String attribute : padding.getPaddingAttributes()) {
            getStyle().set(attribute, padding.getVariable());
        }
    }

    /**
     * Spaces the children by the size's variable. The gap runs along the flex direction, so it
     * separates the items of a row as well as those of a column; a later call replaces the gap.
     */
    public void setSpacing(Size spacing) {
        getStyle().set("gap", spacing.getVariable());
    }

    public void setOverflow(Overflow overflow) {
        UIUtils.setOverflow(overflow, this);
    }
}
