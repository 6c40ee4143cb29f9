package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.Component;

/**
 * The text and icon a button was created with, kept so the text can be restored after it was
 * hidden on a small device.
 */
public class ButtonInfo {

    private String text;
    private final Component icon;

    public ButtonInfo(String text, Component icon) {
        this.text = text;
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Component getIcon() {
        return icon;
    }
}
