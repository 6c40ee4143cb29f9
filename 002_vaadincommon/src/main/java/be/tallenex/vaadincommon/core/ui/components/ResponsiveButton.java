/*
 * Keeps its own copies of the icon and the text so that onResize can drop the label on small
 * devices and restore it later. setIcon and setText refresh these copies, so a later resize
 * restores the latest values.
 */
package be.tallenex.vaadincommon.core.ui.components;

import be.tallenex.vaadincommon.core.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.core.ui.components.responsive.ResponsiveComponent;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;

/**
 * Button that hides its text on small devices when it has an icon.
 */
public class ResponsiveButton extends Button implements HasResponsiveHandlers {

    private Component icon;
    private String text;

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
        // The text is dropped only when an icon exists, so a text-only button never ends up blank.
        if (smallDevice && icon != null) {
            // super.setText is called so that the stored text stays intact for the restore in the
            // else branch.
            super.setText(null);
        } else {
            super.setText(text);
        }
    }

    @Override
    public void setIcon(Component icon) {
        super.setIcon(icon);

        this.icon = icon;
    }

    @Override
    public void setText(String text) {
        super.setText(text);

        this.text = text;
    }
}
