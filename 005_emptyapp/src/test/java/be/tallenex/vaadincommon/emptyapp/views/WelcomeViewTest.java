/*
 * Registers a new user, signs them in through EmptyAppTestBase, navigates to the empty route and
 * checks that WelcomeView shows translated texts.
 */
package be.tallenex.vaadincommon.emptyapp.views;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.emptyapp.EmptyAppTestBase;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;

import java.util.ResourceBundle;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A signed-in user opening 005's root page sees WelcomeView, titled by the translation bundle,
 * with the welcome text of the bundle.
 */
class WelcomeViewTest extends EmptyAppTestBase {

    @Autowired
    UserManagementService userManagementService;

    @Test
    void rootPageShowsTheTranslatedWelcomeText() throws Throwable {
        // An 8-character random suffix gives each run its own address, so registering again
        // against the same database does not clash.
        String email = "welcome-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        userManagementService.registerUser(email, "welcome-password-1");
        signIn(email);

        UI.getCurrent().navigate("");
        assertThat(getCurrentView()).isInstanceOf(WelcomeView.class);
        // A title beginning with menuitem. would be a translation key shown as it is.
        assertThat(((WelcomeView) getCurrentView()).getViewTitle()).doesNotStartWith("menuitem.");
        // Exactly one Span is expected, and it must hold the text of welcome.text from the
        // default-locale bundle.
        assertThat($view(Span.class).single().getText())
                .isEqualTo(ResourceBundle.getBundle("vaadin-i18n.translations").getString("welcome.text"));
    }
}
