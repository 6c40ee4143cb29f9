/*
 * Builds a full-width header row with an H4 title that takes the spare width, followed by a nested
 * horizontal layout that holds buttons and other components on the right. Buttons added through
 * addButton are remembered with their text and icon. That lets onResize hide their captions on
 * small devices and restore them otherwise. setButtonText keeps the remembered text in step, so a
 * later resize restores the new caption rather than the old one.
 */
package be.tallenex.vaadincommon.core.ui.components;

import be.tallenex.vaadincommon.core.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.core.ui.components.responsive.ResponsiveComponent;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.HashMap;

public class HeaderWithButtons extends HorizontalLayout implements HasResponsiveHandlers {

    private HorizontalLayout righComponent;

    private HashMap<Button, ButtonInfo> buttonInfoMap = new HashMap<>();

    public HeaderWithButtons(String text) {
        H4 title = new H4(text);

        setWidthFull();
        setAlignItems(Alignment.CENTER);
        add(title);
        righComponent = new HorizontalLayout();
        add(righComponent);
        // Letting the title grow pushes the right-hand layout to the far end of the row.
        setFlexGrow(1, title);

        ResponsiveComponent.makeResponsive(this);
    }

    public Button addButton(String text, Component icon) {
        Button button = new Button(text, icon);
        buttonInfoMap.put(button,
                new ButtonInfo(text, icon));

        addRightComponent(button);
        return button;
    }

    public void addRightComponent(Component component) {
        righComponent.add(component);
    }

    @Override
    public void onResize(boolean smallDevice) {
        if (smallDevice) {
            buttonInfoMap.forEach((button, info) -> {
                // Only buttons that have an icon lose their caption, because an icon-less button
                // would otherwise be left blank.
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

    public void setButtonText(Button button, String text) {
        button.setText(text);

        // Components added by addRightComponent, or buttons made elsewhere, have no entry here, so
        // for them only the visible text changes.
        ButtonInfo info = buttonInfoMap.get(button);
        if (info != null) {
            info.setText(text);
        }
    }
}
