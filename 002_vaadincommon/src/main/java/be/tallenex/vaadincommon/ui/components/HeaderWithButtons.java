/*
 * Builds a full-width header row with an H4 title on the left and a group of buttons or other
 * components on the right. Buttons made through addButton are recorded with their text and icon,
 * so onResize can drop their labels on small devices and put them back on larger ones. Other
 * components on the right are left alone when the size changes.
 */
package be.tallenex.vaadincommon.ui.components;

import be.tallenex.vaadincommon.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.ui.components.responsive.ResponsiveComponent;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.HashMap;

public class HeaderWithButtons extends HorizontalLayout implements HasResponsiveHandlers {

    private HorizontalLayout righComponent;
    /**
     * Keyed by button; holds the text to restore after a small-device resize, and setButtonText
     * keeps it current.
     */
    private HashMap<Button, ButtonInfo> buttonInfoMap = new HashMap<>();

    public HeaderWithButtons(String text) {
        H4 title = new H4(text);

        setWidthFull();
        setAlignItems(FlexComponent.Alignment.CENTER);

        add(title);

        righComponent = new HorizontalLayout();
        add(righComponent);

        // The title takes all the free width, which pushes the right component to the end of the
        // row.
        setFlexGrow(1, title);

        ResponsiveComponent.makeResponsive(this);
    }

    /**
     * Creates a button and adds it to the right component
     */
    public Button addButton(String text, Component icon) {
        Button button = new Button(text, icon);
        buttonInfoMap.put(button, new ButtonInfo(text, icon));
        addRightComponent(button);
        return button;
    }

    /**
     * Adds the child component to the right of the header, to the existing right component
     */
    public void addRightComponent(Component component) {
        righComponent.add(component);
    }

    @Override
    public void onResize(boolean smallDevice) {
        // Only buttons with an icon lose their text, so a button that has only text does not
        // become blank.
        if (smallDevice) {
            buttonInfoMap.forEach((button, info) -> {
                if (info.getIcon() != null) {
                    button.setText(null);
                }
            });
        } else {
            buttonInfoMap.forEach((button, info) -> {
                if (info.getIcon() != null) {
                    button.setText(info.getText());
                }
            });
        }
    }

    /**
     * Updates the button text
     */
    public void setButtonText(Button button, String text) {
        // The button must come from addButton, because only those buttons have an entry whose
        // stored text is updated here for later restores.
        button.setText(text);
        buttonInfoMap.get(button).setText(text);
    }

}
