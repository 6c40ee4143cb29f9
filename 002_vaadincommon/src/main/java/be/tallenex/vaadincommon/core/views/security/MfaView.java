/*
 * Second-factor page reached with a pending authentication stored in the HTTP session. beforeEnter
 * resolves the pending user, forwards to LoginView when there is none, and otherwise rebuilds the
 * page from scratch, passing along whether the query string carries the error or blocked flag.
 * build shows either an enrolment panel, for users without a second factor, or a short prompt. It
 * then places the code field in a native form that posts to mfa/verify. The code is checked by
 * whatever handles that post, not by this view; the result comes back as a navigation with a query
 * flag.
 */
package be.tallenex.vaadincommon.core.views.security;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.SystemAccountAllowed;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.security.mfa.MfaSessionState;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.EmptyLayout;
import be.tallenex.vaadincommon.core.views.usermanagement.login.LoginView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.security.core.Authentication;

/**
 * The second factor, asked after the password. The code is posted natively as a plain HTML form to
 * {@code mfa/verify}.
 */
@AnonymousAllowed
@SystemAccountAllowed
@PageTitle("Login")
@StyleSheet("context://common-styles.css")
@Route(value = "mfa", layout = EmptyLayout.class)
public class MfaView extends VerticalLayout implements BeforeEnterObserver {

	private final MfaService mfaService;
	private final UserService userService;

	public MfaView(MfaService mfaService, UserService userService) {
		this.mfaService = mfaService;
		this.userService = userService;

		setSizeFull();
		setAlignItems(Alignment.CENTER);
		setJustifyContentMode(JustifyContentMode.CENTER);
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		WrappedSession session = VaadinSession.getCurrent().getSession();
		Authentication pending = MfaSessionState.pending(session);
		// A missing pending authentication and an unknown username both leave the Optional empty
		// and send the browser back to login.
		Optional<User> user = pending == null ? Optional.empty()
				: userService.findByUsernameIgnoreCase(pending.getName());
		if (user.isEmpty()) {
			event.forwardTo(LoginView.class);
			return;
		}

		// Only the presence of the keys matters: both mfa?error and mfa?error=x show the
		// wrong-code message.
		Map<String, List<String>> parameters = event.getLocation().getQueryParameters().getParameters();
		// Clears any earlier card so re-entering the route, for example after a failed post, does
		// not stack a second card.
		removeAll();
		build(session, user.get(), parameters.containsKey("error"), parameters.containsKey("blocked"));
	}

	private void build(WrappedSession session, User user, boolean error, boolean blocked) {
		VerticalLayout card = new VerticalLayout();
		card.setMaxWidth("420px");
		card.setAlignItems(Alignment.STRETCH);

		// A user without a second factor sets one up here. The enrolment secret is kept in the session
		// so the same secret is shown each time this page is built.
		boolean enrolling = !mfaService.isEnrolled(user);
		card.add(new H2(Translations.translate(enrolling ? "mfa.enrol.title" : "mfa.title")));

		if (enrolling) {
			String secret = MfaSessionState.enrolmentSecret(session);
			// startEnrolment runs on every build. The first build stores its secret. Later builds
			// keep only the URI shape and swap the stored secret into it, so if S1 was stored and
			// S2 is returned, the URI naming S2 is rewritten to name S1 and matches what the user
			// already scanned.
			MfaService.PendingEnrolment enrolment = mfaService.startEnrolment(user);
			if (secret == null) {
				MfaSessionState.setEnrolmentSecret(session, enrolment.secret());
			} else {
				enrolment = new MfaService.PendingEnrolment(secret,
						enrolment.otpauthUri().replace(enrolment.secret(), secret));
			}
			card.add(new Paragraph(Translations.translate("mfa.enrol.required")),
					new MfaEnrolmentPanel(enrolment));
		} else {
			card.add(new Paragraph(Translations.translate("mfa.intro")));
		}

		// Blocked is checked first, so when both flags are present only the blocked message
		// appears.
		if (blocked) {
			card.add(errorText(Translations.translate("mfa.error.blocked")));
		} else if (error) {
			card.add(errorText(Translations.translate("mfa.error.wrong-code")));
		}

		TextField code = new TextField(Translations.translate(enrolling ? "mfa.enrol.code" : "mfa.code"));
		// The posted field is named "code"; the server side of mfa/verify reads it from the form
		// body, not from this TextField's value.
		code.getElement().setAttribute("name", "code");
		code.getElement().setAttribute("autocomplete", "one-time-code");
		code.setAutofocus(true);
		code.setWidthFull();
		code.setId("mfa-code");

		// Relative action, resolved by the browser against the current page URL.
		PostForm form = new PostForm("mfa/verify");
		Button submit = new Button(Translations.translate("mfa.submit"),
				e -> form.submit());
		submit.addThemeVariants(ButtonVariant.PRIMARY);
		submit.setWidthFull();
		submit.setId("mfa-submit");

		form.add(code, submit);
		card.add(form);

		// The recovery-code hint only makes sense for users who already have a second factor.
		if (!enrolling) {
			Paragraph recovery = new Paragraph(Translations.translate("mfa.recovery-hint"));
			recovery.addClassNames("vc-font-s", "vc-text-secondary");
			card.add(recovery);
		}

		card.add(new Anchor("login", Translations.translate("mfa.back-to-login")));

		add(card);
	}

	/**
	 * Message paragraph styled with the shared error text class.
	 */
	private static Paragraph errorText(String text) {
		Paragraph paragraph = new Paragraph(text);
		paragraph.addClassName("vc-text-error");
		return paragraph;
	}

	/** Plain HTML form that posts its enclosed fields to the given action on submit. */
	@Tag("form")
	private static class PostForm extends Component implements HasComponents {

		PostForm(String action) {
			getElement().setAttribute("method", "post");
			getElement().setAttribute("action", action);
			getStyle().set("display", "flex").set("flex-direction", "column")
					.set("gap", "var(--lumo-space-m)");
		}

		void submit() {
			// The native form submit() starts a full page navigation that posts the enclosed named
			// fields. Unlike a submit button, it fires no submit event and skips constraint
			// validation.
			getElement().executeJs("this.submit()");
		}

	}

}
