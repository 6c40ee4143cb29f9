package be.tallenex.vaadincommon.core.views.usermanagement.login;

import be.tallenex.vaadincommon.core.ApplicationContext;
import be.tallenex.vaadincommon.core.branding.Branding;
import be.tallenex.vaadincommon.core.branding.BrandingResolver;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.IAuthenticatedUser;
import be.tallenex.vaadincommon.core.services.VersionService;
import be.tallenex.vaadincommon.core.views.EmptyLayout;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.login.AbstractLogin;
import com.vaadin.flow.component.login.LoginI18n;
import com.vaadin.flow.component.login.LoginOverlay;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.internal.RouteUtil;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import java.util.List;
import java.util.Map;

/**
 * The login view, based on {@link LoginOverlay}. The view is rendered as an opened overlay on an
 * {@link EmptyLayout}, without a menu.
 *
 * <p>
 * A remember-me checkbox is added via {@link LoginView#addRememberMeCheckbox()}.
 * </p>
 */
@AnonymousAllowed
@PageTitle("Login")
@Route(value = "login", layout = EmptyLayout.class)
@StyleSheet.Container({@StyleSheet("context://common-styles.css"), @StyleSheet("context://styles/login.css")})
public class LoginView extends LoginOverlay implements BeforeEnterObserver {

    private final IAuthenticatedUser authenticatedUser;
    private final LoginI18n i18n;

    /**
     * Constructs the login view, does the following configuration:
     *
     * <ul>
     *   <li>Set the form action URL</li>
     *   <li>Sets up a translations object, with the branding name and the subtitle of the
     *       {@link ApplicationContext} as header.</li>
     *   <li>Sets the branding icon and name as title if an icon is configured</li>
     *   <li>Adds a remember-me checkbox and shows the forgot-password link</li>
     *   <li>Adds a register button navigating to {@link ApplicationContext#getRegistrationRoute()}</li>
     *   <li>Adds the application version to the footer</li>
     *   <li>Opens the overlay</li>
     * </ul>
     *
     * @param authenticatedUser the {@link IAuthenticatedUser}, injected, must exist for authentication.
     * @param applicationContext the {@link ApplicationContext}, injected, used to configure the view.
     * @param brandingResolver resolves the branding name and icon.
     * @param versionService provides the version shown in the footer.
     */
    public LoginView(IAuthenticatedUser authenticatedUser,
            ApplicationContext applicationContext,
            BrandingResolver brandingResolver,
            VersionService versionService) {
        this.authenticatedUser = authenticatedUser;
        // The form is submitted as a native POST to this view's own route path, resolved against
        // the servlet context, rather than being handled through a login listener.
        setAction(RouteUtil.getRoutePath(VaadinService.getCurrent().getContext(), getClass()));

        Branding branding = brandingResolver.resolve();

        i18n = LoginI18n.createDefault();
        // The title and description below are the only header content; a null subtitle becomes an
        // empty description.
        i18n.setHeader(new LoginI18n.Header());
        i18n.getHeader().setTitle(branding.name());
        String subTitle = applicationContext.getSubTitle();
        i18n.getHeader().setDescription(subTitle != null ? subTitle : "");
        // Null leaves no additional-information text under the form.
        i18n.setAdditionalInformation(null);

        i18n.getForm().setTitle(Translations.translate("login.title"));
        i18n.getForm().setUsername(Translations.translate("login.username"));
        i18n.getForm().setPassword(Translations.translate("login.password"));
        i18n.getForm().setSubmit(Translations.translate("login.log-in"));
        i18n.getForm().setForgotPassword(Translations.translate("login.forgot-password"));
        // This error-message object is kept through the i18n field; beforeEnter overwrites its
        // title and message on every entry.
        LoginI18n.ErrorMessage errorMessage = i18n.getErrorMessage();
        errorMessage.setTitle(Translations.translate("login.error.title"));
        errorMessage.setMessage(Translations.translate("login.error.message"));
        errorMessage.setUsername(Translations.translate("login.error.username-required"));
        errorMessage.setPassword(Translations.translate("login.error.password-required"));
        i18n.setErrorMessage(errorMessage);
        // The texts are taken at this call, so later changes to i18n only show after another
        // setI18n, as beforeEnter does.
        setI18n(i18n);

        // A custom title component is built only for a non-blank icon; otherwise the header title
        // text set above is shown.
        if ((branding.icon() != null) && !branding.icon().isBlank()) {
            Image logo = new Image(branding.icon(), branding.name());
            // Capping the height with auto width keeps the logo's aspect ratio.
            logo.getStyle().set("max-height", "80px");
            logo.getStyle().set("width", "auto");
            Div logoBadge = new Div(logo);
            logoBadge.addClassName("vc-logo-badge");
            Span name = new Span(branding.name());
            name.addClassNames("vc-font-xl", "vc-font-semibold");
            VerticalLayout titleLayout = new VerticalLayout(logoBadge, name);
            titleLayout.setPadding(false);
            titleLayout.setSpacing(false);
            titleLayout.setAlignItems(FlexComponent.Alignment.CENTER);
            setTitle(titleLayout);
        }

        // The checkbox must exist in the overlay element before the form is posted, or its value
        // is not sent.
        addRememberMeCheckbox();
        setForgotPasswordButtonVisible(true);
        addForgotPasswordListener(new ComponentEventListener<>() {
            @Override public void onComponentEvent(AbstractLogin.ForgotPasswordEvent forgotPasswordEvent) {
                getUI().ifPresent(ui -> ui.navigate("forgotpassword"));
            }
        });

        Button register = new Button(Translations.translate("login.button.register"));
        register.addClickListener(new ComponentEventListener<>() {
            @Override public void onComponentEvent(ClickEvent<Button> buttonClickEvent) {
                getUI().ifPresent(ui -> ui.navigate(applicationContext.getRegistrationRoute()));
            }
        });
        HorizontalLayout horizontalLayout =new HorizontalLayout(register);
        horizontalLayout.setWidthFull();
        horizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
        // The footer shows the register row first, then the version row below it.
        getFooter().add(horizontalLayout);

        Span versionSpan = new Span(versionService.getFormattedVersionAndBuildDate());
        versionSpan.addClassNames("vc-font-s", "vc-text-secondary");
        versionSpan.getStyle().set("text-align", "center");
        versionSpan.getStyle().set("margin-top", "1rem");
        HorizontalLayout versionLayout = new HorizontalLayout(versionSpan);
        versionLayout.setWidthFull();
        versionLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
        getFooter().add(versionLayout);

        // The view's whole content is the overlay, so it is opened at construction; beforeEnter
        // closes it again for a logged-in user.
        setOpened(true);
    }

    /**
     * Configures the view when interacting with the {@link BeforeEnterEvent}:
     * <ul>
     *   <li>If the user is already logged in, close the overlay and forward to the default view.</li>
     *   <li>Use the blocked-account error texts when the query parameters contain <code>blocked</code>.</li>
     *   <li>Show the error message when there was a failing authentication attempt, in which case the
     *       query parameters contain <code>error</code>.</li>
     * </ul>
     *
     * @param beforeEnterEvent the event
     *
     * @see BeforeEnterObserver
     * @see BeforeEnterEvent
     */
    @Override
    public void beforeEnter(BeforeEnterEvent beforeEnterEvent) {
        // A user who is already logged in is sent to the root route instead of seeing the form.
        if (authenticatedUser.exists()) {
            setOpened(false);
            beforeEnterEvent.forwardTo("");
        }
        Map<String, List<String>> params = beforeEnterEvent.getLocation().getQueryParameters().getParameters();
        // Only the presence of the key matters; "?blocked" and "?blocked=x" behave the same.
        boolean blocked = params.containsKey("blocked");

        // Both texts are reset on every entry, so an entry without "blocked" restores the standard
        // texts after an earlier blocked one.
        i18n.getErrorMessage().setTitle(Translations.translate(
                blocked ? "login.error.blocked.title" : "login.error.title"));
        i18n.getErrorMessage().setMessage(Translations.translate(
                blocked ? "login.error.blocked.message" : "login.error.message"));
        setI18n(i18n);

        // Also clears the error state when "error" is absent, so a plain revisit shows no stale
        // error.
        setError(params.containsKey("error"));
    }

    /**
     * Configure a remember-me checkbox by calling this method.
     */
    public void addRememberMeCheckbox() {
        Checkbox rememberMe = new Checkbox(Translations.translate("login.remember-me"));
        // Checked by default; the user must untick it to opt out.
        rememberMe.setValue(true);

        // The value is posted under this parameter name, so whatever handles the login POST has to
        // read "remember-me".
        rememberMe.getElement().setAttribute("name", "remember-me");
        Element loginFormElement = getElement();
        // Add the checkbox element to the form
        Element rememberMeElement = rememberMe.getElement();
        // Appending the checkbox to the overlay element makes it part of the DOM; the script below
        // then moves it next to the password field.
        loginFormElement.appendChild(rememberMeElement);

        // Use the id from the password input in the login form
        String executeJsForFieldString = "const field = document.getElementById($0);" +
                "if(field) {" +
                "   field.after($1)" +
                "} else {" +
                "   console.error('could not find field', $0);" +
                "}";
        // Moves the checkbox to just after the element with id "vaadinLoginPassword". If no such
        // element is found, an error is logged and the checkbox stays where it was appended.
        getElement().executeJs(
                executeJsForFieldString,
                "vaadinLoginPassword",
                rememberMeElement);
    }
}
