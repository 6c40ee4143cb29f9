/*
 * Shows freshly issued recovery codes on a bare page. On each entry, beforeEnter asks
 * MfaSessionState for them from the HTTP session. When there are none it forwards to the root
 * route; otherwise it rebuilds a card with a title, an intro, the shared code list and a done
 * button. The constructor only sets sizing and centring, because all content depends on the
 * session at navigation time.
 */
package be.tallenex.vaadincommon.core.views.security;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.SystemAccountAllowed;
import be.tallenex.vaadincommon.core.security.mfa.MfaSessionState;
import be.tallenex.vaadincommon.core.views.EmptyLayout;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinSession;

import jakarta.annotation.security.PermitAll;

import java.util.List;

/**
 * Holding page for the recovery codes that were just issued at the end of enrolment. The codes are
 * taken from the session (see MfaSessionState); without them the user is forwarded to the home page.
 */
@PermitAll
@SystemAccountAllowed
@PageTitle("Login")
@StyleSheet("context://common-styles.css")
@Route(value = "mfa/recovery-codes", layout = EmptyLayout.class)
public class MfaRecoveryCodesView extends VerticalLayout implements BeforeEnterObserver {

	public MfaRecoveryCodesView() {
		setSizeFull();
		setAlignItems(Alignment.CENTER);
		setJustifyContentMode(JustifyContentMode.CENTER);
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		List<String> codes = MfaSessionState.takeRecoveryCodes(VaadinSession.getCurrent().getSession());
		// Only null triggers the forward; an empty list would render a card with an empty grid.
		if (codes == null) {
			event.forwardTo("");
			return;
		}
		// Clearing before adding keeps a re-entered view from showing a second card.
		removeAll();
		var card = new VerticalLayout(new H2(Translations.translate("mfa.recovery.title")),
				new Paragraph(Translations.translate("mfa.recovery.intro")),
				MfaRecoveryCodesList.of(codes));
		card.setMaxWidth("420px");
		Button done = new Button(Translations.translate("mfa.recovery.done"),
				e -> getUI().ifPresent(ui -> ui.navigate("")));
		done.addThemeVariants(ButtonVariant.PRIMARY);
		done.setId("mfa-recovery-done");
		card.add(done);
		add(card);
	}
}
