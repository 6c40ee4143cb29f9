/*
 * Enrols the given user in a second factor inside a dialog. The constructor starts one pending
 * enrolment through MfaService and shows its details next to a code field. Confirm sends that
 * enrolment's secret and the typed code to confirmEnrolment. An empty result marks the field
 * invalid and keeps the dialog as it is; a list of recovery codes makes showRecoveryCodes swap the
 * body and footer and then run onDone.
 */
package be.tallenex.vaadincommon.core.views.security;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveDialog;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.List;
import java.util.Optional;

/**
 * Two-step dialog for a user enrolling their own second factor: show the enrolment details, take the
 * code they derive, then—once confirmed—show the recovery codes.
 */
public class MfaSetupDialog extends ResponsiveDialog {

	/**
	 * Host callback, run once enrolment has been confirmed rather than when the dialog closes.
	 */
	private final Runnable onDone;

	public MfaSetupDialog(User user, MfaService mfaService, Runnable onDone) {
		super(Translations.translate("mfa.enrol.title"));
		this.onDone = onDone;

		setContentWidth(460);
		setDraggable(true);

		// Enrolment is started once per dialog, so the secret confirmed later is the same one the
		// panel displays.
		MfaService.PendingEnrolment enrolment = mfaService.startEnrolment(user);

		TextField code = new TextField(Translations.translate("mfa.enrol.code"));
		code.getElement().setAttribute("autocomplete", "one-time-code");
		code.setWidthFull();
		code.setId("mfa-setup-code");

		VerticalLayout content = new VerticalLayout(new MfaEnrolmentPanel(enrolment), code);
		content.setPadding(false);
		setContent(content);

		Button cancel = new Button(Translations.translate("common.cancel", "Cancel"),
				e -> close());

		Button confirm = new Button(Translations.translate("mfa.submit"),
				e -> {
					Optional<List<String>> codes = mfaService.confirmEnrolment(user, enrolment.secret(),
							code.getValue());
					// An empty Optional means the code was rejected; the dialog stays on the same
					// secret so the user can retry.
					if (codes.isEmpty()) {
						code.setErrorMessage(Translations.translate("mfa.error.wrong-code"));
						code.setInvalid(true);
						return;
					}
					showRecoveryCodes(codes.get());
				});
		confirm.addThemeVariants(ButtonVariant.PRIMARY);
		confirm.setId("mfa-setup-confirm");
		// Enter triggers confirm, so the code can be submitted from the keyboard.
		addShortcut(confirm, Key.ENTER);

		addRightFooterComponent(cancel);
		addRightFooterComponent(confirm);
	}

	/** Swaps the dialog body to the recovery codes, then notifies the host that enrolment finished. */
	private void showRecoveryCodes(List<String> codes) {
		setTitle(Translations.translate("mfa.recovery.title"));
		setContent(new VerticalLayout(
				new Paragraph(Translations.translate("mfa.recovery.intro")),
				MfaRecoveryCodesList.of(codes)));

		Button done = new Button(Translations.translate("mfa.recovery.done"),
				e -> close());
		done.addThemeVariants(ButtonVariant.PRIMARY);
		done.setId("mfa-setup-done");
		setFooter(done);
		// Runs right after the codes are shown, before the user presses done, so the host learns
		// of enrolment even if the dialog is left open.
		onDone.run();
	}

}
