/*
 * Shows a login overlay at the login route, with translated labels, a remember-me checkbox, a
 * forgot-password link and a register button. The constructor builds the overlay and opens it.
 * beforeEnter then runs on each navigation here: it sends a signed-in user to the root route and
 * turns the error message on or off from the URL.
 */
package be.tallenex.vaadincommon.views.usermanagement.login;

import be.tallenex.vaadincommon.ApplicationContext;
import be.tallenex.vaadincommon.i18n.CommonTranslations;
import be.tallenex.vaadincommon.services.IAuthenticatedUser;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.login.LoginI18n;
import com.vaadin.flow.component.login.LoginOverlay;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.internal.RouteUtil;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@AnonymousAllowed
@PageTitle("Login")
@Route("login")
public class LoginView extends LoginOverlay implements BeforeEnterObserver {


  /**
   * Checked in beforeEnter to tell whether the visitor is already signed in.
   */
  private final IAuthenticatedUser authenticatedUser;
  private final CommonTranslations translations = CommonTranslations.createCommonTranslations();

  public LoginView(IAuthenticatedUser authenticatedUser, ApplicationContext applicationContext, HttpServletRequest request, HttpServletResponse response) {
    this.authenticatedUser = authenticatedUser;
    // The form posts its fields to the path this class is routed at, resolved from the current
    // service context, so one URL both shows the login and receives it.
    setAction(RouteUtil.getRoutePath(VaadinService.getCurrent().getContext(), getClass()));
    LoginI18n i18n = LoginI18n.createDefault();
    // A fresh header replaces the default one so its title can carry the application title.
    // Clearing the additional information leaves no extra text under the form.
    i18n.setHeader(new LoginI18n.Header());
    i18n.getHeader().setTitle(applicationContext.getTitle());
    i18n.setAdditionalInformation(null);
    i18n.getForm().setTitle(translations.get("login.title"));
    i18n.getForm().setUsername(translations.get("login.username"));
    i18n.getForm().setPassword(translations.get("login.password"));
    i18n.getForm().setSubmit(translations.get("login.log-in"));
    i18n.getForm().setForgotPassword(translations.get("login.forgot-password"));
    setI18n(i18n);
    addRememberMeCheckbox();
    // The forgot-password link only shows with this flag on; clicking it moves the UI to the
    // forgotpassword route.
    setForgotPasswordButtonVisible(true);
    addForgotPasswordListener(new ComponentEventListener<ForgotPasswordEvent>() {
        @Override
        public void onComponentEvent(ForgotPasswordEvent forgotPasswordEvent) {
            LoginView.this.getUI().ifPresent(ui -> ui.navigate("forgotpassword"));
        }} );
    Button register = new Button(translations.get("login.button.register"));
    register.addClickListener(new ComponentEventListener<ClickEvent<Button>>() {
        @Override
        public void onComponentEvent(ClickEvent<Button> buttonClickEvent) {
            LoginView.this.getUI().ifPresent(ui -> ui.navigate("register"));
        }
    });
    HorizontalLayout horizontalLayout = new HorizontalLayout(register);
    horizontalLayout.setWidthFull();
    horizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
    getFooter().add(horizontalLayout);
    // The overlay starts closed, so it is opened here to appear as soon as the view is built.
    setOpened(true);
  }

  /**
   * The checkbox is checked by default and named remember-me so its value travels with the posted
   * form fields. It is first appended to the overlay element so the server side holds it. The
   * script then moves it in the browser to just after the element with id vaadinLoginPassword.
   */
  public void addRememberMeCheckbox() {
    Checkbox rememberMe = new Checkbox(translations.get("login.remember-me"));
    rememberMe.setValue(true);
    rememberMe.getElement().setAttribute("name", "remember-me");
    Element loginFormElement = getElement();
    Element rememberMeElement = rememberMe.getElement();
    loginFormElement.appendChild(rememberMeElement);

    // Moves the checkbox right after the password field; if that field is
    // not present, only an error is logged in the browser console.
    String executeJsForFieldString =
        "const field = document.getElementById($0);" +
        "if(field) {" +
        "   field.after($1)" +
        "} else {" +
        "   console.error('could not find field', $0);" +
        "}";

    getElement().executeJs(executeJsForFieldString, "vaadinLoginPassword", rememberMeElement);
  }

  /**
   * A signed-in visitor gets the overlay closed and is forwarded to the root route. The error flag
   * follows the query string: /login?error shows the error message, while /login without it clears
   * any earlier one.
   */
  @Override
  public void beforeEnter(BeforeEnterEvent event) {
    if (authenticatedUser.exists()) {
      // already logged in
      setOpened(false);
      event.forwardTo("");
    }
    // inform the user about an authentication error
    setError(event.getLocation().getQueryParameters().getParameters().containsKey("error"));
  }
}
