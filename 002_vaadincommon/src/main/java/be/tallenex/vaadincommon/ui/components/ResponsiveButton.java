/*
 * A button that shows only its icon on small devices and its full label otherwise, keeping the
 * original text and icon so it can switch back.
 */
package be.tallenex.vaadincommon.ui.components;

import be.tallenex.vaadincommon.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.ui.components.responsive.ResponsiveComponent;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;

public class ResponsiveButton extends Button implements HasResponsiveHandlers {

    private final Component icon;
    private final String text;

    public ResponsiveButton(Component icon, String text) {
        super(text, icon);
        this.icon = icon;
        this.text = text;
        ResponsiveComponent.makeResponsive(this);
    }

    public ResponsiveButton(String text) {
        this(null, text);
    }

    @Override
    public void onResize(boolean smallDevice) {
        // Without an icon the text always stays, so a button that has only text is not left empty.
        if (smallDevice && icon != null) {
            setText(null);
        } else {
            setText(text);
        }
    }
}
