/*
 * Builds a one-line mobile list row that shows a single text value from a
 * SimpleMobileTemplateValueProvider. The constructor styles the outer row, then wraps the label
 * row made by getName in a column that grows to fill the row. The value is read once, at
 * construction, so later changes in the provider are not shown.
 */
package be.tallenex.vaadincommon.core.ui.components;

import be.tallenex.vaadincommon.core.ui.size.Right;
import be.tallenex.vaadincommon.core.ui.size.Vertical;
import be.tallenex.vaadincommon.core.ui.util.FontSize;
import be.tallenex.vaadincommon.core.ui.util.LineHeight;
import be.tallenex.vaadincommon.core.ui.util.TextColor;
import be.tallenex.vaadincommon.core.ui.util.UIUtils;
import be.tallenex.vaadincommon.core.ui.util.css.Overflow;
import be.tallenex.vaadincommon.core.ui.util.css.PointerEvents;
import be.tallenex.vaadincommon.core.ui.util.css.TextOverflow;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

public class SimpleMobileTemplate extends FlexBoxLayout {

    private final SimpleMobileTemplateValueProvider valueProvider;

    public SimpleMobileTemplate(SimpleMobileTemplateValueProvider valueProvider) {
        super();
        this.valueProvider = valueProvider;
        UIUtils.setLineHeight(LineHeight.M, this);
        // Pointer events are off for the whole row, so neither the row nor its children receive
        // mouse or touch input.
        UIUtils.setPointerEvents(PointerEvents.NONE, this);
        setPadding(Vertical.S);
        setSpacing(Right.L);
        FlexBoxLayout name = getName();
        FlexBoxLayout column = new FlexBoxLayout(name);
        column.setFlexDirection(FlexLayout.FlexDirection.COLUMN);
        // Hidden overflow on the column, together with the label's ellipsis in getName, keeps a
        // long value on one trimmed line instead of widening the row.
        column.setOverflow(Overflow.HIDDEN);
        add(column);
        setFlexGrow(1, column);
    }

    private FlexBoxLayout getName() {
        Span label = UIUtils.createLabel(FontSize.M, TextColor.BODY, valueProvider.getValue());
        UIUtils.setOverflow(Overflow.HIDDEN, label);
        UIUtils.setTextOverflow(TextOverflow.ELLIPSIS, label);

        FlexBoxLayout name = new FlexBoxLayout(label);
        name.setAlignItems(FlexComponent.Alignment.CENTER);
        // Letting the label grow gives it the row's free width, and the ellipsis cuts the text at
        // that width.
        name.setFlexGrow(1, label);
        name.setSpacing(Right.M);
        return name;
    }

}
