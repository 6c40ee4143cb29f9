/*
 * Horizontal bar of buttons in which clicking a button added through the collection overload makes
 * it the primary one and unmarks the others.
 */
package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Collection;

public class ButtonBar extends HorizontalLayout {

    public ButtonBar() {

    }

    /**
     * The children are added first, then each Button among them gets a click listener that makes
     * it active; other component types are added without one.
     */
    @Override
    public void add(Collection<Component> components) {
        super.add(components);
        components.stream().forEach(component -> {
            if (component instanceof Button) {
                Button button = (Button) component;
                button.addClickListener(new ComponentEventListener<ClickEvent<Button>>() {
                    @Override
                    public void onComponentEvent(ClickEvent<Button> buttonClickEvent) {
                        setActive(button);
                    }
                });
            }
        });

    }

    /**
     * Walks all current children, gives PRIMARY to the one equal to the argument and removes it
     * from every other button; a button that is not a child clears PRIMARY from all of them.
     */
    public void setActive(Button toekomstigeActiviteiten) {
        getChildren().forEach(component -> {
            if (component instanceof Button) {
                Button button = (Button) component;
                if (button.equals(toekomstigeActiviteiten)) {
                    button.addThemeVariants(ButtonVariant.PRIMARY);
                } else {
                    button.removeThemeVariants(ButtonVariant.PRIMARY);
                }
            }
        });
    }
}
