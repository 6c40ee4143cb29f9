/*
 * Anonymous route "setpassword/:token" where a user picks a new password from a reset link.
 * beforeEnter runs on navigation: it stores the token from the route and validates it with the
 * service. A missing token forwards to the login view, while an unknown or expired token replaces
 * the whole view with an explanation. setPassword, triggered by the button or Enter, uses the
 * stored token, so it relies on beforeEnter having run first. Local checks (a non-empty password,
 * both fields equal) come before the service call, and the service's UserException types are
 * turned into notifications.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.forgotpassword;

import be.tallenex.vaadincommon.core.ApplicationContext;
import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.branding.BrandingResolver;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.UserException;
import be.tallenex.vaadincommon.core.services.UserExceptionType;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.views.EmptyLayout;
import be.tallenex.vaadincommon.core.views.EmptyViewWithCentralComponent;
import be.tallenex.vaadincommon.core.views.usermanagement.login.LoginView;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@AnonymousAllowed
@Route(value = "setpassword/:token", layout = EmptyLayout.class)
public class SetPasswordView extends EmptyViewWithCentralComponent implements BeforeEnterObserver, WithDynamicTitle {

    private final String TOKEN = "token";
    private UserManagementService userManagementService;
    /**
     * Set in beforeEnter and null until then. setPassword passes it to the service unchanged.
     */
    private String token;

    private final CommonApplicationProperties applicationProperties;

    public SetPasswordView(UserManagementService userManagementService, ApplicationContext applicationContext,
                           BrandingResolver brandingResolver,
                           CommonApplicationProperties applicationProperties) {
        super(brandingResolver.resolveName(),
                applicationContext.getSubTitle(),
                brandingResolver.resolveIcon());
        this.userManagementService = userManagementService;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public VerticalLayout createComponent() {

        PasswordField passwordField = new PasswordField(Translations.translate("set-password.field.password"));
        PasswordField confirmPasswordField = new PasswordField(Translations.translate("set-password.field.confirm-password"));
        Button setPasswordButton = new Button(Translations.translate("set-password.button.submit"), e -> setPassword(passwordField.getValue(), confirmPasswordField.getValue()));
        setPasswordButton.addClickShortcut(Key.ENTER);

        return new VerticalLayout(
                new H2(Translations.translate("set-password.title")),
                generateErrorMessageContainer(),
                passwordField,
                confirmPasswordField,
                setPasswordButton
        );
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // get returns an empty Optional when the route carries no such parameter.
        Optional<String> optionalToken = event.getRouteParameters().get(TOKEN);
        if (optionalToken.isPresent()) {
            this.token = optionalToken.get();
            try {
                // Let's check if this token can be used to change a password
                userManagementService.validateToken(token);
            } catch (UserException e) {
                if (e.getType() == UserExceptionType.NO_USER_EXISTS_WITH_TOKEN) {
                    // show the message
                    this.removeAll();

                    VerticalLayout message = new VerticalLayout(
                            new H2(Translations.translate("set-password.title")),
                            new Span("Ongeldige 'wachtwoord vergeten'-token!"),
                            new Span("Wellicht hebt u de link in de email reeds gebruikt om een wachtwoord in te stellen."),
                            new Span("Hint: vraag opnieuw een nieuw wachtwoord aan en gebruik de link in de email die u ontvangt in uw mailbox om een nieuw wachtwoord in te stellen.")
                    );
                    this.add(message);
                } else if (e.getType() == UserExceptionType.TOKEN_EXPIRED) {
                    // show the message
                    this.removeAll();
                    VerticalLayout message = new VerticalLayout(
                            new H2(Translations.translate("set-password.title")),
                            new Span(Translations.translate("set-password.message.token-expired"))
                    );
                    this.add(message);
                } else {
                    // For any other exception type, setText on the root element replaces its
                    // children with the message text.
                    getElement().setText(e.getMessage());
                }
            }
        } else {
            // no token
            event.forwardTo(LoginView.class);
        }
    }

    private void setPassword(String password, String confirmPassword) {
        // Checks run in order: empty, then mismatch, then the service. For example, "abc" against
        // "abd" shows the mismatch notification without calling the service. StringUtils.equals
        // also handles nulls.
        if(StringUtils.isEmpty(password)) {
            Notification.show(Translations.translate("set-password.message.password-is-missing"));
        } else if(!StringUtils.equals(password, confirmPassword)) {
            Notification.show(Translations.translate("set-password.message.passwords-must-be-equal"));
        } else {
            try {
                // On success the notification is shown before navigating to the root route.
                userManagementService.setPassword(token, password);
                Notification.show(Translations.translate("set-password.message.success"));
                getUI().ifPresent(ui -> ui.navigate( ""));
            } catch (UserException e) {
                if (e.getType() == UserExceptionType.PASSWORD_TOO_SHORT) {
                    // The message is filled with the configured minimum length, so the text
                    // matches the value in the application properties.
                    Notification.show(Translations.translate("set-password.message.password-too-short", applicationProperties.getPasswordMinLength()));
                } else if (e.getType() == UserExceptionType.TOKEN_EXPIRED) {
                    Notification.show(Translations.translate("set-password.message.token-expired"));
                } else {
                    Notification.show(e.getMessage());
                }
            }
        }
    }

    @Override
    public String getViewTitle() {
        // The title for WithDynamicTitle is a fixed string and does not depend on the token.
        return "Wachtwoord instellen";
    }
}
