/*
 * Shows one translated welcome text at the root route. It is listed first in the menu with a home
 * icon and is open to any authenticated user.
 */
package be.tallenex.vaadincommon.emptyapp.views;

import be.tallenex.vaadincommon.core.WithDynamicTitle;

import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

/**
 * The welcome view of the application. This is where the application will start up.
 */
@Route("")
@Menu(order = 0, icon = "line-awesome/svg/home-solid.svg")
@PermitAll
public class WelcomeView extends Composite<VerticalLayout> implements WithDynamicTitle {

    public WelcomeView() {
        // The text is looked up for the current locale under the key welcome.text when the view is
        // built.
        getContent().add(new Span(I18NProvider.translate("welcome.text")));
    }
}
