/*
 * Registers five common views (forgot password, set password with a token parameter, login,
 * registration and account selection) on each new UI's router registry when that UI initialises. A
 * view is skipped when its class already has a route, so an application can map these views
 * itself.
 */
package be.tallenex.vaadincommon.core;

import be.tallenex.vaadincommon.core.views.AccountSelectionView;
import be.tallenex.vaadincommon.core.views.usermanagement.forgotpassword.ForgotPasswordView;
import be.tallenex.vaadincommon.core.views.usermanagement.forgotpassword.SetPasswordView;
import be.tallenex.vaadincommon.core.views.usermanagement.login.LoginView;
import be.tallenex.vaadincommon.core.views.usermanagement.registration.RegistrationView;

import com.vaadin.flow.router.RouteConfiguration;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

// registers the common views on each UI unless the application already provides a route for them
@Component
public class RouteConfig implements VaadinServiceInitListener {
  @Override
  public void serviceInit(ServiceInitEvent event) {
    // Built once per service initialisation and only read afterwards by every UI's listener.
    Map<String, Class<? extends com.vaadin.flow.component.Component>> routes = new HashMap<>();
    routes.put("forgotpassword", ForgotPasswordView.class);
    // ":token" is a route parameter, so the set-password view is reached with the token as the
    // last path segment.
    routes.put("setpassword/:token", SetPasswordView.class);
    routes.put("login", LoginView.class);
    routes.put("register", RegistrationView.class);
    routes.put("select-account", AccountSelectionView.class);

    event.getSource().addUIInitListener(uiInitEvent -> {
      RouteConfiguration config = RouteConfiguration.forRegistry(uiInitEvent.getUI().getInternals().getRouter().getRegistry());
      routes.forEach((route, viewClass) -> {
        // The check is by view class, not by path.
        if (!config.isRouteRegistered(viewClass)) {
          config.setRoute(route, viewClass);
        }
      });
    });
  }
}
