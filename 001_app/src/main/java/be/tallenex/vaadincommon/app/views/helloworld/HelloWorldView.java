/*
 * Shows a name field and a button that pops up a greeting notification, open to USER or ADMIN
 * roles with a valid license.
 */
package be.tallenex.vaadincommon.app.views.helloworld;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.license.RequiresValidLicense;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

@Route(value = "hello-world")
@Menu(order = 1, icon = "line-awesome/svg/globe-solid.svg")
@RolesAllowed({"USER", "ADMIN"})
@RequiresValidLicense
public class HelloWorldView extends HorizontalLayout implements WithDynamicTitle {

    private TextField name;
    private Button sayHello;

    public HelloWorldView() {
        name = new TextField("Your name");
        sayHello = new Button("Say hello");
        sayHello.addClickListener(e -> {
            // Reads the field at click time, so an empty field gives "Hello ".
            Notification.show("Hello " + name.getValue());
        });
        // Pressing Enter fires the same click listener as a mouse click.
        sayHello.addClickShortcut(Key.ENTER);

        setMargin(true);
        // Bottom alignment lines the button up with the field's input box rather than with its
        // label.
        setVerticalComponentAlignment(Alignment.END, name, sayHello);

        add(name, sayHello);
    }

}
