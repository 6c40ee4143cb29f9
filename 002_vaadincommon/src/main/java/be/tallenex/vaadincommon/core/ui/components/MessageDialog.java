/*
 * Shows a titled dialog whose content is one row: a coloured icon picked by the message type, then
 * the message text. The four static show methods each build such a dialog and open it at once.
 */
package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasElement;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class MessageDialog extends CommonDialog {

    public enum MessageType {
        SUCCESS,
        ERROR,
        INFO,
        WARNING;
    }

    public MessageDialog(String title, String message, MessageType type) {
        super(title);

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        // The Component array form of add is used here and below; each call adds one child, the
        // icon first and then the text.
        horizontalLayout.add(new Component[]{getIcon(type)});
        Span messageSpan = new Span(message);
        horizontalLayout.add(new Component[]{messageSpan});
        // A flex grow of 1 on the span gives the text all the row width the icon does not use.
        horizontalLayout.setFlexGrow(1d, new HasElement[]{messageSpan});
        // Only the span is centred vertically, so one line of text lines up with the middle of the
        // 1.5rem icon.
        horizontalLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, new Component[]{messageSpan});

        setContent(horizontalLayout);
    }

    /**
     * Maps each type to a Line Awesome SVG and a colour. Each colour is a CSS var() chain that
     * uses the Aura theme token when it is defined and otherwise falls back to the Lumo one.
     */
    private Span getIcon(MessageType type) {
        switch (type) {
            case SUCCESS -> {
                return createIcon("line-awesome/svg/check-circle-solid.svg",
                        "var(--aura-green-text, var(--lumo-success-text-color))");
            }
            case ERROR -> {
                return createIcon("line-awesome/svg/times-circle-solid.svg",
                        "var(--aura-red-text, var(--lumo-error-text-color))");
            }
            case INFO -> {
                return createIcon("line-awesome/svg/info-circle-solid.svg",
                        "var(--aura-accent-text-color, var(--lumo-primary-text-color))");
            }
            case WARNING -> {
                return createIcon("line-awesome/svg/exclamation-circle-solid.svg",
                        "var(--aura-orange-text, var(--lumo-warning-text-color))");
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * The colour is set on the wrapping Span, not on the SvgIcon; the icon size is fixed at 1.5rem
     * whatever the type.
     */
    private Span createIcon(String icon, String color) {
        SvgIcon svgIcon = new SvgIcon(icon);
        svgIcon.setSize("1.5rem");

        Span iconSpan = new Span(new Component[]{svgIcon});
        iconSpan.getStyle().setColor(color);
        return iconSpan;
    }

    /**
     * Each call creates a new dialog and opens it right away. No reference is kept, so the caller
     * cannot close or reuse it.
     */
    public static void showInfo(String title, String message) {
        new MessageDialog(title, message, MessageType.INFO).open();
    }

    public static void showWarning(String title, String message) {
        new MessageDialog(title, message, MessageType.WARNING).open();
    }

    public static void showError(String title, String message) {
        new MessageDialog(title, message, MessageType.ERROR).open();
    }

    public static void showSuccess(String title, String message) {
        new MessageDialog(title, message, MessageType.SUCCESS).open();
    }
}
