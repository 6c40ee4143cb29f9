/*
 * Lets an anonymous visitor sign up with an email address and a password typed twice. The Register
 * button passes the three field values to registerUser, which checks that the passwords match and
 * asks the user management service to register and notify. It then reports the outcome with a
 * notification. Cancel returns to the login route.
 */
package be.tallenex.vaadincommon.views.usermanagement.registration;

import be.tallenex.vaadincommon.ApplicationContext;
import be.tallenex.vaadincommon.i18n.CommonTranslations;
import be.tallenex.vaadincommon.services.UserManagementService;
import be.tallenex.vaadincommon.views.EmptyViewWithCentralComponent;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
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
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;


import org.springframework.beans.factory.annotation.Autowired;

@AnonymousAllowed
@Route("register")
public class RegistrationView extends EmptyViewWithCentralComponent {

  /**
   * Does the registration; its boolean answer decides which message registerUser shows.
   */
  private final UserManagementService userManagementService;
  private final CommonTranslations translations = CommonTranslations.createCommonTranslations();

  @Autowired
  public RegistrationView(UserManagementService userService, ApplicationContext applicationContext) {
    super(applicationContext.getTitle());
    this.userManagementService = userService;
  }

  /**
   * Title, fields and buttons share one FormLayout. The button row spans the full width, with
   * padding above and below, so both buttons sit centred under the password fields.
   */
  @Override
  public VerticalLayout createComponent() {
    CommonTranslations translations = CommonTranslations.createCommonTranslations();
    EmailField emailField = new EmailField(translations.get("register.field.email"));
    PasswordField passwordField = new PasswordField(translations.get("register.field.password"));
    PasswordField confirmPasswordField = new PasswordField(translations.get("register.field.confirm-password"));

    Button cancel = new Button(translations.get("register.button.cancel"));
    cancel.addClickListener(new ComponentEventListener<ClickEvent<Button>>() {
      @Override
      public void onComponentEvent(ClickEvent<Button> buttonClickEvent) {
        RegistrationView.this.getUI().ifPresent(ui -> ui.navigate("login"));
      }
    });
    // Values are read when the button is clicked, not when the form is built, so the check sees
    // what the user typed last.
    Button registerButton = new Button(translations.get("register.button.submit"),
            event -> registerUser(emailField.getValue(),
	    passwordField.getValue(), confirmPasswordField.getValue()));
    registerButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    HorizontalLayout buttons = new HorizontalLayout(cancel, registerButton);
    buttons.getStyle().setPaddingTop("1em");
    buttons.getStyle().setPaddingBottom("1em");
    buttons.setWidthFull();
    buttons.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
    H2 title = new H2(translations.get("register.title"));
    FormLayout formLayout = new FormLayout(title, emailField, passwordField, confirmPasswordField, buttons);

    return new VerticalLayout(formLayout);
  }


  /**
   * The email value serves as the username. Passwords are compared exactly: "abc" against "abd"
   * shows the must-be-equal message and returns without calling the service. Two empty fields
   * count as equal and go on to the service. True shows success and moves to the root route; false
   * reports the username as already registered and leaves the form open.
   */
  private void registerUser(String username, String password, String confirmPassword) {
    if (!(password.equals(confirmPassword))) {
      Notification.show(translations.get("register.message.passwords-must-be-equal"));
      return;
    }
    boolean registered = userManagementService.registerUserAndSendNotification(username, password);
    if (registered) {
      Notification.show(translations.get("register.message.success"));
      getUI().ifPresent(ui -> ui.navigate(""));
    }
    else {
      Notification.show(translations.get("register.message.username-already-registered"));
    }
  }
}
