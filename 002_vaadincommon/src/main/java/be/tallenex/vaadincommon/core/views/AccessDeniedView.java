/*
 * Shows an access-denied page that anyone can open, explaining the refusal according to a reason
 * in the URL. The constructor builds the fixed layout once and keeps the subtitle and message as
 * fields. beforeEnter, called by the router before each display, reads the reason query parameter,
 * turns it into an AccessDeniedException.Code and writes the matching texts into those fields.
 * Only the licence-not-assigned case reads its texts from Translations; the other cases set fixed
 * Dutch strings.
 */
package be.tallenex.vaadincommon.core.views;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.AccessDeniedException;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import java.io.Serializable;
import java.util.List;

/**
 * View die wordt getoond wanneer de toegang geweigerd wordt.
 * Toont informatieve boodschap en navigatie-opties.
 */
@Route("access-denied")
@PageTitle("Geen Toegang")
@AnonymousAllowed
public class AccessDeniedView extends VerticalLayout implements BeforeEnterObserver {

    /**
     * Empty after construction; beforeEnter sets their text on every navigation, overwriting the
     * texts of the previous reason.
     */
    private H2 subtitle;
    private Paragraph message;

    public AccessDeniedView() {
        // Lay-out settings
        setSizeFull();
        // Centres the children both horizontally and vertically within the full-size layout.
        setAlignItems(Alignment.CENTER);
        setJustifyContentMode(JustifyContentMode.CENTER);

        // Hoofd-icoon
        Icon lockIcon = VaadinIcon.BAN.create();
        lockIcon.setSize("100px");
        // The CSS falls back to the Lumo error colour when the theme does not define the first
        // variable.
        lockIcon.setColor("var(--aura-red, var(--lumo-error-color))");

        // Titel
        H1 title = new H1("Geen Toegang");

        subtitle = new H2();

        // Bericht
        message = new Paragraph();
        message.getStyle()
                .set("text-align", "center")
                .set("max-width", "500px");

        // Navigatie-knoppen
        Button homeButton = new Button("Terug naar Home", e -> UI.getCurrent().navigate(""));
        homeButton.addThemeVariants(ButtonVariant.PRIMARY);

        Button contactButton = new Button("Contact Beheerder", e -> {
            // Nog geen actie gekoppeld
        });
        contactButton.addThemeVariants(ButtonVariant.TERTIARY);

        HorizontalLayout buttons = new HorizontalLayout(homeButton, contactButton);

        // The order of the arguments is the top-to-bottom order on the page.
        add(lockIcon, title, subtitle, message, buttons);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Query parameters map each name to a list of all its values, hence the list default and
        // getFirst below.
        QueryParameters params = event.getLocation().getQueryParameters();
        // Only the first "reason" value counts; without the parameter the DEFAULT code is used.
        // A name that is not a Code constant falls back to the DEFAULT code.
        String reason = params.getParameters().getOrDefault("reason", List.of(AccessDeniedException.Code.DEFAULT.name())).getFirst();
        AccessDeniedException.Code reasonCode;
        try {
            // valueOf matches constant names exactly and case-sensitively, so reason=role_missing
            // or any unknown word ends in DEFAULT through the catch.
            reasonCode = AccessDeniedException.Code.valueOf(reason);
        } catch (IllegalArgumentException e) {
            reasonCode = AccessDeniedException.Code.DEFAULT;
        }

        // ROLE_MISSING and RIGHTS_MISSING share the same subtitle; only the first adds advice to
        // ask for a role.
        switch (reasonCode) {
            case LICENSE_MISSING:
                subtitle.setText("Ontbrekende Licentie");
                message.setText(
                        "Je account heeft geen geldige licentie voor deze functionaliteit. " +
                                "Neem contact op met je beheerder om deze licentie aan te vragen."
                );
                break;
            case LICENSE_NOT_ASSIGNED:
                subtitle.setText(Translations.translate("access-denied.licence-not-assigned.title"));
                message.setText(Translations.translate("access-denied.licence-not-assigned.message"));
                break;
            case ROLE_MISSING:
                subtitle.setText("Onvoldoende Rechten");
                message.setText(
                        "Je hebt niet de benodigde rechten om deze pagina te bekijken. " +
                                "Vraag je beheerder om de juiste rol toe te wijzen als je toegang nodig hebt."
                );
                break;
            case RIGHTS_MISSING:
                subtitle.setText("Onvoldoende Rechten");
                message.setText(
                        "Je hebt niet de benodigde rechten om deze pagina te bekijken."
                );
                break;
            case USER_MISSING:
                subtitle.setText("Niet ingelogd");
                message.setText(
                        "Je bent niet ingelogd. Je moet eerst inloggen om deze pagina te bekijken."
                );
                break;
            // Reached for DEFAULT and for any Code constant without its own case above.
            default:
                subtitle.setText("Toegang Geweigerd");
                message.setText("Je hebt geen toegang tot deze pagina. " +
                        "Dit kan komen door ontbrekende rechten of een verlopen licentie.");
                break;
        }
    }
}
