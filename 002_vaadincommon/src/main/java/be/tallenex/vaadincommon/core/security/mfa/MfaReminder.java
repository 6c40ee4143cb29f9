/*
 * Shows administrators a reminder to set up a second factor, at most once per Vaadin session. On
 * service start-up it adds an after-navigation listener to each new UI. That listener checks the
 * MFA and reminder settings and a session flag, skips the MFA pages, then asks MfaService about
 * the logged-in user. If a reminder is due, it builds a notification that stays open, with set-up,
 * later and dismiss buttons.
 */
package be.tallenex.vaadincommon.core.security.mfa;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.views.security.MfaSetupDialog;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.VaadinSession;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reminds administrators who never set up a second factor to do so
 * (see {@link MfaService#shouldRemindToSetUp}). Decided once per session, on the first page view
 * of a logged-in user.
 * <p>
 * The reminder is a Vaadin Notification with a set-up button, attached to the current UI.
 * It is skipped when MFA is switched off or reminding administrators is turned off in the settings.
 */
@Component
public class MfaReminder implements VaadinServiceInitListener {

    private static final Logger logger = LoggerFactory.getLogger(MfaReminder.class);

    /** Session attribute marking that this session's decision was already taken. */
    private static final String DECIDED = MfaReminder.class.getName() + ".decided";

    private final MfaService mfaService;
    private final MfaSettings settings;
    private final AuthenticatedUser authenticatedUser;

    public MfaReminder(MfaService mfaService, MfaSettings settings, AuthenticatedUser authenticatedUser) {
        this.mfaService = mfaService;
        this.settings = settings;
        this.authenticatedUser = authenticatedUser;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        // Each UI, and so each browser tab, gets its own listener; the shared session flag is what
        // stops the reminder from being decided again in every tab.
        event.getSource().addUIInitListener(e ->
                e.getUI().addAfterNavigationListener(this::afterNavigation));
    }

    void afterNavigation(AfterNavigationEvent event) {
        VaadinSession session = VaadinSession.getCurrent();
        // A null session means the navigation has no Vaadin session behind it, so nothing is
        // decided or stored.
        if (!mfaService.isEnabled() || !settings.isRemindAdministrators() || session == null
                || session.getAttribute(DECIDED) != null) {
            return;
        }
        // No reminder on the MFA pages themselves
        if (event.getLocation().getPath().startsWith("mfa")) {
            return;
        }
        try {
            // The flag is set only when a user is present, so anonymous page views leave the
            // decision open until the first logged-in view.
            authenticatedUser.get().ifPresent(user -> {
                boolean remind = mfaService.shouldRemindToSetUp(user);
                // The flag is set after shouldRemindToSetUp returns, so if that lookup throws, the
                // next navigation tries again. A failure while showing the notification is not
                // retried in this session.
                session.setAttribute(DECIDED, Boolean.TRUE);
                if (remind) {
                    show(user);
                }
            });
        } catch (RuntimeException e) {
            // display-only
            logger.warn("MFA reminder could not be evaluated", e);
        }
    }

    private void show(User user) {
        Notification notification = new Notification();
        notification.setPosition(Notification.Position.TOP_CENTER);
        // A duration of zero keeps the notification on screen until one of its buttons closes it.
        notification.setDuration(0);
        Button setUp = new Button(Translations.translate("mfa.profile.set-up"),
                e -> {
                    notification.close();
                    new MfaSetupDialog(user, mfaService, () -> {
                    }).open();
                });
        setUp.addThemeVariants(ButtonVariant.PRIMARY);
        setUp.setId("mfa-reminder-set-up");
        // Later only closes the notification; because the session flag is already set, the
        // reminder comes back only in a new session.
        Button later = new Button(Translations.translate("mfa.reminder.later"),
                e -> notification.close());
        later.addThemeVariants(ButtonVariant.TERTIARY);
        Button dismiss = new Button(Translations.translate("mfa.reminder.dismiss"),
                e -> {
                    // The dismissal is stored through MfaService, so shouldRemindToSetUp returns
                    // false for this user in every later session.
                    mfaService.dismissReminder(user);
                    notification.close();
                    Notification.show(Translations.translate("mfa.reminder.dismissed"));
                });
        dismiss.addThemeVariants(ButtonVariant.TERTIARY);
        dismiss.setId("mfa-reminder-dismiss");

        HorizontalLayout layout = new HorizontalLayout(new Span(Translations.translate("mfa.reminder.text")),
                setUp, later, dismiss);
        layout.setAlignItems(FlexComponent.Alignment.CENTER);
        notification.add(layout);
        notification.setId("mfa-reminder");
        UI.getCurrent().add(notification);
        notification.open();
    }
}
