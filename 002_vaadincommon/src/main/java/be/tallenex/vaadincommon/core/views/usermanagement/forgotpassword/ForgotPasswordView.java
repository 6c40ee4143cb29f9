/*
 * Anonymous page at "forgotpassword" where a visitor enters a username or email to start a
 * password reset. createComponent builds the form, with an Altcha widget and an error container
 * from the base class. The submit button, or Enter, runs forgotPassword, which checks three things
 * in turn: the input is not empty, the Altcha verification passes, and the rate limiter grants a
 * permit. The first failing check shows its message in the error container. Only when all three
 * pass does it call the service, navigate to the root route and show a notification.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.forgotpassword;

import be.tallenex.vaadincommon.core.ApplicationContext;
import be.tallenex.vaadincommon.core.branding.BrandingResolver;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.ActionRateLimiter;
import be.tallenex.vaadincommon.core.security.altcha.AltchaService;
import be.tallenex.vaadincommon.core.security.altcha.AltchaWidget;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.views.EmptyLayout;
import be.tallenex.vaadincommon.core.views.EmptyViewWithCentralComponent;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@AnonymousAllowed
@Route(value = "forgotpassword", layout = EmptyLayout.class)
public class ForgotPasswordView extends EmptyViewWithCentralComponent {

    private final UserManagementService userManagementService;
    private final ActionRateLimiter rateLimiter;
    private final AltchaService altchaService;
    /**
     * Assigned in createComponent rather than at its declaration, so it is not final.
     * forgotPassword uses the same widget for every attempt.
     */
    private AltchaWidget altcha;

    @Autowired
    public ForgotPasswordView(UserManagementService userManagementService, ApplicationContext applicationContext,
                              BrandingResolver brandingResolver,
                              ActionRateLimiter rateLimiter, AltchaService altchaService) {
        super(brandingResolver.resolveName(),
                applicationContext.getSubTitle(),
                brandingResolver.resolveIcon());
        this.userManagementService = userManagementService;
        this.rateLimiter = rateLimiter;
        this.altchaService = altchaService;
        // Gives the widget a fresh challenge JSON created by the Altcha service.
        altcha.setChallenge(altchaService.createChallengeJson());
    }

    @Override
    public VerticalLayout createComponent() {
        TextField emailField = new TextField(Translations.translate("forgot-password.email"));

        Button cancel = new Button(Translations.translate("forgot-password.button.cancel"));
        cancel.addClickListener(new ComponentEventListener<ClickEvent<Button>>() {
            @Override
            public void onComponentEvent(ClickEvent<Button> buttonClickEvent) {
                // Cancel returns to the login route. ifPresent skips the navigation when the view
                // is not attached to a UI.
                getUI().ifPresent(ui -> ui.navigate( "login"));
            }
        });

        // The field value is read at click time, so the text currently in the field is submitted.
        Button forgotPasswordButton = new Button(Translations.translate("forgot-password.button.submit"), e -> forgotPassword(emailField.getValue()));
        forgotPasswordButton.addThemeVariants(ButtonVariant.PRIMARY);
        // Pressing Enter runs the same handler as a click.
        forgotPasswordButton.addClickShortcut(Key.ENTER);

        HorizontalLayout buttons = new HorizontalLayout(cancel, forgotPasswordButton);
        buttons.getStyle().setPaddingTop("1em");
        buttons.getStyle().setPaddingBottom("1em");
        buttons.setWidthFull();
        buttons.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);

        H2 title = new H2(Translations.translate("forgot-password.title"));
        altcha = new AltchaWidget();
        FormLayout formLayout = new FormLayout(
                title,
                generateErrorMessageContainer(),
                emailField,
                altcha,
                buttons
        );

        VerticalLayout layout = new VerticalLayout(formLayout);

        return layout;    }

    private void forgotPassword(String usernameOrEmail) {
        // StringUtils.isEmpty is true for null or "", but a whitespace-only value such as "  "
        // passes this check.
        if(StringUtils.isEmpty(usernameOrEmail)) {
            setError(Translations.translate("forgot-password.message.username-or-email-is-missing"));
        } else if (!altcha.verifyAndRenew(altchaService)) {
            setError(Translations.translate("security.message.verify-human"));
        } else if (!rateLimiter.tryAcquire(ActionRateLimiter.clientKey("forgot-password"))) {
            setError(Translations.translate("security.message.too-many-attempts"));
        } else {
            userManagementService.forgotPassword(usernameOrEmail);
            // Notification.show attaches to the current UI, so the success message still appears
            // after navigation to the root route.
            getUI().ifPresent(ui -> ui.navigate( ""));
            Notification.show(Translations.translate("forgot-password.message.success"));
        }
    }
}
