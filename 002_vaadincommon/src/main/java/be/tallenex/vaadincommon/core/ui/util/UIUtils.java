package be.tallenex.vaadincommon.core.ui.util;

import be.tallenex.vaadincommon.core.ui.VerticalLayoutBuilder;
import be.tallenex.vaadincommon.core.ui.components.DecimalField;
import be.tallenex.vaadincommon.core.ui.util.css.Overflow;
import be.tallenex.vaadincommon.core.ui.util.css.PointerEvents;
import be.tallenex.vaadincommon.core.ui.util.css.TextOverflow;

import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextFieldVariant;

/**
 * Factories for common components and setters for single CSS properties, so callers name theme
 * values instead of writing style strings.
 */
public final class UIUtils {

    /**
     * How long a notification stays up, in milliseconds.
     */
    private static final int NOTIFICATION_DURATION = 3000;

    private UIUtils() {
    }

    public static VerticalLayoutBuilder verticalLayout() {
        return new VerticalLayoutBuilder();
    }

    /**
     * A decimal field with free numeric entry whatever the locale (see {@link DecimalField}).
     */
    public static BigDecimalField createBigDecimalField(String label) {
        return new DecimalField(label);
    }

    /**
     * A decimal field for an amount in euro: a euro sign in front and the amount aligned right.
     */
    public static BigDecimalField createEuroField(String label) {
        BigDecimalField field = createBigDecimalField(label);
        field.setPrefixComponent(new Span("€"));
        field.addThemeVariants(TextFieldVariant.ALIGN_RIGHT);
        return field;
    }

    public static void showNotification(String text) {
        Notification.show(text, NOTIFICATION_DURATION, Notification.Position.BOTTOM_START);
    }

    public static Span createLabel(FontSize size, TextColor color, String text) {
        Span label = new Span(text);
        label.getStyle()
                .set("font-size", size.getValue())
                .set("color", color.getValue());
        return label;
    }

    public static void setLineHeight(LineHeight lineHeight, HasStyle component) {
        component.getStyle().set("line-height", lineHeight.getValue());
    }

    public static void setPointerEvents(PointerEvents pointerEvents, HasStyle component) {
        component.getStyle().set("pointer-events", pointerEvents.getValue());
    }

    public static void setOverflow(Overflow overflow, HasStyle component) {
        component.getStyle().set("overflow", overflow.getValue());
    }

    /**
     * The text is cut off only where it overflows, so this goes together with a hidden overflow
     * (see {@link #setOverflow}).
     */
    public static void setTextOverflow(TextOverflow textOverflow, HasStyle component) {
        component.getStyle().set("text-overflow", textOverflow.getValue());
    }
}
