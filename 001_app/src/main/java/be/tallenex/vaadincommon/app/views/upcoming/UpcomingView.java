/*
 * Shows upcoming items as cards to signed-in users. beforeEnter forwards unauthenticated visitors
 * to the login route. afterNavigation then fills the grid with three fixed text items sorted by
 * type priority, and createCard turns each one into a CardLayout. A click listener shows a
 * notification with the clicked item's text. Only UpcomingItemType1 gets a card or a click
 * reaction.
 */
package be.tallenex.vaadincommon.app.views.upcoming;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.license.RequiresValidLicense;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.ui.util.UIUtils;
import be.tallenex.vaadincommon.core.views.cards.CardLayout;
import be.tallenex.vaadincommon.core.views.cards.CardsView;

import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Route( "/upcoming")
@Menu(order = 1, icon = "line-awesome/svg/list-solid.svg")
@RolesAllowed({ "USER" })
@RequiresValidLicense
public class UpcomingView
        extends CardsView<UpcomingItem<?>>
        implements WithDynamicTitle, AfterNavigationObserver, BeforeEnterObserver {


    private AuthenticatedUser authenticatedUser;

    public UpcomingView(AuthenticatedUser authenticatedUser) {
        this.authenticatedUser = authenticatedUser;
        // Only UpcomingItemType1 clicks react; clicks on other types are ignored.
        getGrid().addItemClickListener(event -> {
            UpcomingItem<?> item = event.getItem();
            // Check type and handle the object
            if (item instanceof UpcomingItemType1 itemType1) {
                String text = (String) itemType1.getObject();
                UIUtils.showNotification(text + " clicked!");
            }
        });

    }

    @Override
    protected HorizontalLayout createCard(UpcomingItem<?> card) {
        // Only TYPE1 items get a card; any other subclass yields null here.
        if (card instanceof UpcomingItemType1 itemType1) {
            return createItemType1Card(itemType1);
        }
        return null; // Default for unknown types

    }

    // The card's only content is the item's text; every other CardLayout slot is left null.
    private HorizontalLayout createItemType1Card(UpcomingItem<String> propertyCard) {
        String name = propertyCard.getObject();
        return new CardLayout(
                null,  // Geen extra icon nodig
                CardLayout.Content.content(name),
                null,
                null,
                null,
                null
        );



    }



    @Override
    public void afterNavigation(AfterNavigationEvent afterNavigationEvent) {

        // Items load only when a user is resolved, so a navigation without one leaves the grid
        // unchanged.
        if (authenticatedUser.get().isPresent()) {
           loadActivities();
        }
    }

    private void loadActivities() {
        // Arrays.asList gives a fixed-size list, which still allows the in-place sort below.
        List<UpcomingItem<?>> cards = Arrays.asList(
                new UpcomingItemType1("Item 1", LocalDateTime.now()),
                new UpcomingItemType1("Item 2", LocalDateTime.now()),
                new UpcomingItemType1("Item 3", LocalDateTime.now())
        );
        // All three items are TYPE1 with priority 1, so the stable sort keeps them in the order
        // Item 1, Item 2, Item 3.
        Collections.sort(cards);
        getGrid().setItems(cards);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // This runs before afterNavigation, so a missing or unauthenticated Authentication
        // redirects to login before any items load.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            event.forwardTo("login");
        }
    }

    @Override
    public String getViewTitle() {
        // The title is looked up by translation key instead of being fixed text, so it follows the
        // active translations.
        return I18NProvider.translate("menuitem.upcomingview");
    }
}
