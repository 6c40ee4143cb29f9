/*
 * Routes uncaught errors from each new Vaadin session to the shared GlobalExceptionHandler, and
 * tells the user about them when a UI is current. At service start it registers a session-init
 * listener, which then sets this error handler on every session created afterwards.
 */
package be.tallenex.vaadincommon.exceptions;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomErrorHandler implements VaadinServiceInitListener {

  @Autowired private GlobalExceptionHandler globalExceptionHandler;

  @Override
  public void serviceInit(ServiceInitEvent event) {
    event
        .getSource()
        .addSessionInitListener(
            sessionInitEvent -> {
                  VaadinSession session = sessionInitEvent.getSession();
                  // Replaces any error handler set earlier on this session.
                  session.setErrorHandler(
                      error -> {
                            Throwable throwable = error.getThrowable();
                            // Runs before the UI check, so errors with no current UI, such as
                            // background work, are still handled.
                            globalExceptionHandler.handleException(throwable);

                            // You can also display a notification to the UI
                            UI ui = UI.getCurrent();
                            if (ui != null) {
                              // access() takes the session lock before changing the UI; if the
                              // throwable has no message, the text ends in "null".
                              ui.access(
                                  () ->
                                          Notification.show(
                                              "An error occurred: " + throwable.getMessage()));
                            }
                          });
                });
  }
}
