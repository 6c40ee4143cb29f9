/*
 * Builds a compact row that shows one string. An outer flex box with small vertical padding holds
 * a column, and the column holds a wrapper around a single label in body text. The text is read
 * from the provider once, in the constructor, so later changes to the provider's value are not
 * reflected.
 */
package be.tallenex.vaadincommon.ui.components;

import be.tallenex.vaadincommon.ui.size.Right;
import be.tallenex.vaadincommon.ui.size.Vertical;
import be.tallenex.vaadincommon.ui.util.FontSize;
import be.tallenex.vaadincommon.ui.util.LineHeight;
import be.tallenex.vaadincommon.ui.util.TextColor;
import be.tallenex.vaadincommon.ui.util.UIUtils;
import be.tallenex.vaadincommon.ui.util.css.Overflow;
import be.tallenex.vaadincommon.ui.util.css.PointerEvents;
import be.tallenex.vaadincommon.ui.util.css.TextOverflow;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

/**
 * Simple mobile template consisting of one string
 */

public class SimpleMobileTemplate extends FlexBoxLayout {
    private final SimpleMobileTemplateValueProvider valueProvider;

    public SimpleMobileTemplate(SimpleMobileTemplateValueProvider valueProvider) {
        this.valueProvider = valueProvider;

        UIUtils.setLineHeight(LineHeight.M, this);
        // With pointer events off, the template itself takes no clicks or taps, and they reach
        // whatever lies beneath it.
        UIUtils.setPointerEvents(PointerEvents.NONE, this);

        setPadding(Vertical.S);
        setSpacing(Right.L);

        FlexBoxLayout name = getName();
        FlexBoxLayout column = new FlexBoxLayout(name);
        column.setFlexDirection(FlexLayout.FlexDirection.COLUMN);
        // Hiding overflow on the column and on the label lets long text be cut off with an
        // ellipsis instead of widening the row.
        column.setOverflow(Overflow.HIDDEN);
        add(column);
        setFlexGrow(1, column);
    }

    private FlexBoxLayout getName() {
        Span label = UIUtils.createLabel(FontSize.M, TextColor.BODY, valueProvider.getValue());
        UIUtils.setOverflow(Overflow.HIDDEN, label);
        UIUtils.setTextOverflow(TextOverflow.ELLIPSIS, label);

        FlexBoxLayout wrapper = new FlexBoxLayout(label);
        wrapper.setAlignItems(FlexComponent.Alignment.CENTER);
        wrapper.setFlexGrow(1, label);
        wrapper.setSpacing(Right.M);

        return wrapper;
    }
}
