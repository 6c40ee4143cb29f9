/*
 * Builds the self-registration screen, whose inner form depends on the configured registration
 * mode: email plus password, or email plus names with email activation. The superclass constructor
 * fills the screen through createComponent, which supplies the empty content layout. This
 * constructor then adds the form chosen for the mode and gives the challenge widget its first
 * challenge. Both submit handlers check the fields in order, then the human check, then the rate
 * limiter, and only then call UserManagementService. Query parameters captured in beforeEnter feed
 * the activation path.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.registration;

import be.tallenex.vaadincommon.core.ApplicationContext;
import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.branding.BrandingResolver;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.ActionRateLimiter;
import be.tallenex.vaadincommon.core.security.altcha.AltchaService;
import be.tallenex.vaadincommon.core.security.altcha.AltchaWidget;
import be.tallenex.vaadincommon.core.services.RegistrationAttributes;
import be.tallenex.vaadincommon.core.services.RegistrationMode;
import be.tallenex.vaadincommon.core.services.UserException;
import be.tallenex.vaadincommon.core.services.UserExceptionType;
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
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The registration view will be used for new users to register themselves. Uses {@link UserManagementService}
 * to register the user.
 *
 * <p>
 * The view itself is presented as an {@link EmptyViewWithCentralComponent} that fills the
 * screen. Depending on the configured {@link RegistrationMode}, the central component is either a form to
 * collect the email and a password, or a form to collect the email, first name, last name and company name
 * for registration with email activation.
 * </p>
 *
 * <p>
 * To customize this view, use {@link Translations} for the caption texts to adapt.
 * </p>
 *
 */
@AnonymousAllowed
@Route(value = "register", layout = EmptyLayout.class)
public class RegistrationView extends EmptyViewWithCentralComponent implements BeforeEnterObserver {

    private final UserManagementService userManagementService;
    private final CommonApplicationProperties applicationProperties;
    private final ActionRateLimiter rateLimiter;
    private final AltchaService altchaService;
    /**
     * Has no initializer, so the value assigned by createComponent during the superclass
     * constructor is not overwritten when this class's field initializers run.
     */
    private VerticalLayout content;
    /**
     * Assigned by whichever form factory runs; both factories create a new widget, and the submit
     * handlers read it through humanVerified.
     */
    private AltchaWidget altcha;
    /** Activation context extracted from the incoming {@code /register} URL. */
    private RegistrationAttributes attributes = RegistrationAttributes.empty();

    /**
     * Instantiate a registration view. The arguments are injected by the Spring framework.
     *
     * @param userService the {@link UserManagementService}, injected, used to manage the authentication and
     *                    registration in this view.
     * @param applicationContext the {@link ApplicationContext}, injected, used to configure the view.
     */
    @Autowired
    public RegistrationView(UserManagementService userService, ApplicationContext applicationContext,
            BrandingResolver brandingResolver, CommonApplicationProperties applicationProperties,
            ActionRateLimiter rateLimiter, AltchaService altchaService) {
        // The content field is only assigned in createComponent, so the content.add call below
        // depends on this superclass call having invoked it.
        super(brandingResolver.resolveName(), applicationContext.getSubTitle(), brandingResolver.resolveIcon());
        this.userManagementService = userService;
        this.applicationProperties = applicationProperties;
        this.rateLimiter = rateLimiter;
        this.altchaService = altchaService;
        // Exactly one of the two factories runs, so only that mode's fields and submit handler
        // exist for the life of the view.
        VerticalLayout modeComponent = applicationProperties.getRegistrationMode() == RegistrationMode.EMAIL_ACTIVATION
                ? createEmailActivationComponent()
                : createDirectComponent();
        content.add(modeComponent);
        // Has to follow the factory call, because the factory is what assigns altcha; running it
        // earlier would hit a null widget.
        altcha.setChallenge(altchaService.createChallengeJson());
    }

    /**
     * Capture the query parameters used to build the activation context when the route is entered.
     */
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Replaces the attributes on every entry into the route. Only the email-activation handler
        // reads them, so in direct mode they have no effect.
        attributes = RegistrationAttributes.fromQueryParameters(event.getLocation().getQueryParameters().getParameters());
    }

    /**
     * Returns true when the widget's answer passes verifyAndRenew. Otherwise it shows the
     * human-check error and returns false, and the callers stop without taking a rate-limit slot.
     */
    private boolean humanVerified() {
        if (altcha.verifyAndRenew(altchaService)) {
            return true;
        }
        setError(Translations.translate("security.message.verify-human"));
        return false;
    }

    /**
     * Runs from the superclass constructor, before this class's constructor body. It only creates
     * the container; the mode-specific form is added afterwards.
     */
    @Override
    public VerticalLayout createComponent() {
        content = new VerticalLayout();
        content.setPadding(false);
        content.setSpacing(false);
        return content;
    }

    private VerticalLayout createDirectComponent() {
        // Create the UI
        EmailField emailField = new EmailField(Translations.translate("register.field.email"));
        emailField.setRequiredIndicatorVisible(true);
        emailField.setClearButtonVisible(true);
        PasswordField passwordField = new PasswordField(Translations.translate("register.field.password"));
        passwordField.setRequiredIndicatorVisible(true);
        passwordField.setClearButtonVisible(true);
        PasswordField confirmPasswordField = new PasswordField(Translations.translate("register.field.confirm-password"));
        confirmPasswordField.setRequiredIndicatorVisible(true);
        confirmPasswordField.setClearButtonVisible(true);

        Button cancel = new Button(Translations.translate("register.button.cancel"));
        cancel.addClickListener(new ComponentEventListener<>() {
            @Override
            public void onComponentEvent(ClickEvent<Button> buttonClickEvent) {
                getUI().ifPresent(ui -> ui.navigate("login"));
            }
        });

        Button registerButton = new Button(
                Translations.translate("register.button.submit"),
                event -> {
                    // Null field values become empty strings so the checks below never see null.
                    // Only the email is trimmed, so spaces inside a password are kept and compared
                    // exactly.
                    String email = emailField.getValue() == null ? "" : emailField.getValue().trim();
                    String pwd = passwordField.getValue() == null ? "" : passwordField.getValue();
                    String cpwd = confirmPasswordField.getValue() == null ? "" : confirmPasswordField.getValue();

                    // The first failing check sets its error and focuses its field. A form with
                    // both email and password empty therefore reports only the email.
                    if (email.isEmpty()) {
                        setError(Translations.translate("register.message.email-required"));
                        emailField.focus();
                    } else if (!email.contains("@")) {
                        setError(Translations.translate("register.message.email-invalid"));
                        emailField.focus();
                    } else if (pwd.isEmpty()) {
                        setError(Translations.translate("register.message.password-required"));
                        passwordField.focus();
                    } else if (cpwd.isEmpty()) {
                        setError(Translations.translate("register.message.confirm-password-required"));
                        confirmPasswordField.focus();
                    } else if (!humanVerified()) {
                        return;
                    } else if (!rateLimiter.tryAcquire(ActionRateLimiter.clientKey("register"))) {
                        setError(Translations.translate("security.message.too-many-attempts"));
                    } else {
                        // The password match is checked inside registerUser, after the rate
                        // limiter, so a mismatch still uses up an attempt.
                        registerUser(email, pwd, cpwd);
                    }
                });
        registerButton.addThemeVariants(ButtonVariant.PRIMARY);
        // Pressing Enter runs the same handler as a click, with the same validation order.
        registerButton.addClickShortcut(Key.ENTER);

        HorizontalLayout buttons = new HorizontalLayout(cancel, registerButton);
        buttons.getStyle().setPaddingTop("1em");
        buttons.getStyle().setPaddingBottom("1em");
        buttons.setWidthFull();
        buttons.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);

        H2 title = new H2(Translations.translate("register.title"));
        altcha = new AltchaWidget();
        FormLayout formLayout = new FormLayout(
                title,
                generateErrorMessageContainer(),
                emailField,
                passwordField,
                confirmPasswordField,
                altcha,
                buttons);
        // A single ResponsiveStep starting at width "0" keeps the form one column wide at every
        // screen size.
        formLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1));
        return new VerticalLayout(formLayout);
    }

    private VerticalLayout createEmailActivationComponent() {
        EmailField emailField = new EmailField(Translations.translate("register.field.email"));
        emailField.setRequiredIndicatorVisible(true);
        emailField.setClearButtonVisible(true);

        TextField firstNameField = new TextField(Translations.translate("register.field.first-name"));
        firstNameField.setRequiredIndicatorVisible(true);

        TextField lastNameField = new TextField(Translations.translate("register.field.last-name"));
        lastNameField.setRequiredIndicatorVisible(true);

        // Not marked required and not validated. An empty company name reaches the service as ""
        // after the null-to-empty and trim steps.
        TextField companyNameField = new TextField(Translations.translate("register.field.company-name"));

        Button cancel = new Button(Translations.translate("register.button.cancel"),
                event -> getUI().ifPresent(ui -> ui.navigate("login")));

        Button registerButton = new Button(
                Translations.translate("register.button.submit"),
                event -> {
                    String email = emailField.getValue() == null ? "" : emailField.getValue().trim();
                    String firstName = firstNameField.getValue() == null ? "" : firstNameField.getValue().trim();
                    String lastName = lastNameField.getValue() == null ? "" : lastNameField.getValue().trim();
                    String companyName = companyNameField.getValue() == null ? "" : companyNameField.getValue().trim();

                    if (email.isEmpty()) {
                        setError(Translations.translate("register.message.email-required"));
                        emailField.focus();
                    } else if (!email.contains("@")) {
                        setError(Translations.translate("register.message.email-invalid"));
                        emailField.focus();
                    } else if (firstName.isEmpty()) {
                        setError(Translations.translate("register.message.first-name-required"));
                        firstNameField.focus();
                    } else if (lastName.isEmpty()) {
                        setError(Translations.translate("register.message.last-name-required"));
                        lastNameField.focus();
                    } else if (!humanVerified()) {
                        return;
                    } else if (!rateLimiter.tryAcquire(ActionRateLimiter.clientKey("register"))) {
                        setError(Translations.translate("security.message.too-many-attempts"));
                    } else {
                        try {
                            // Passes the attributes captured in beforeEnter, so activation context
                            // from the incoming URL goes to the service together with the form
                            // values.
                            userManagementService.registerUserWithEmailActivation(
                                    email, firstName, lastName, companyName, attributes);
                            // The email is passed as a translation argument so the message can
                            // name the address the activation mail went to.
                            Notification.show(Translations.translate("register.message.activation-mail-sent", email));
                            getUI().ifPresent(ui -> ui.navigate("login"));
                        } catch (UserException e) {
                            // The error key is built from the exception type's string form
                            // appended to "register.message.". Each type the service can throw
                            // needs a matching key, and this path has no special case for
                            // PASSWORD_TOO_SHORT.
                            setError(Translations.translate("register.message." + e.getType()));
                        }
                    }
                });
        registerButton.addThemeVariants(ButtonVariant.PRIMARY);
        registerButton.addClickShortcut(Key.ENTER);

        HorizontalLayout buttons = new HorizontalLayout(cancel, registerButton);
        buttons.getStyle().setPaddingTop("1em");
        buttons.getStyle().setPaddingBottom("1em");
        buttons.setWidthFull();
        buttons.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);

        altcha = new AltchaWidget();
        FormLayout formLayout = new FormLayout(
                new H2(Translations.translate("register.title")),
                generateErrorMessageContainer(),
                emailField,
                firstNameField,
                lastNameField,
                companyNameField,
                altcha,
                buttons);
        formLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1));
        return new VerticalLayout(formLayout);
    }

    /**
     * Called only from the direct form after validation, the human check and the rate limiter. It
     * compares the two passwords exactly, with case and whitespace significant, before contacting
     * the service.
     */
    private void registerUser(final String username, final String password, final String confirmPassword) {
        if (!password.equals(confirmPassword)) {
            setError(Translations.translate("register.message.passwords-must-be-equal"));
        } else {
            try {
                userManagementService.registerUserAndSendNotification(username, password);
                Notification.show(Translations.translate("register.message.success"));
                // Direct registration navigates to the root route, while the activation path
                // returns to login.
                getUI().ifPresent(ui -> ui.navigate(""));
            } catch (UserException e) {
                // A too-short password is shown with the set-password message and the configured
                // minimum length as its argument. Any other type falls back to the key built from
                // the type, as in the activation form.
                if (e.getType() == UserExceptionType.PASSWORD_TOO_SHORT) {
                    setError(Translations.translate("set-password.message.password-too-short",
                            applicationProperties.getPasswordMinLength()));
                } else {
                    setError(Translations.translate("register.message." + e.getType()));
                }
            }
        }
    }

}
