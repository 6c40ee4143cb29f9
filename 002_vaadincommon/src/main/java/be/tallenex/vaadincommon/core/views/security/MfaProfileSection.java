/*
 * Builds the MFA block of the profile page for one user from MfaService queries, and rebuilds
 * itself whenever that state changes. refresh picks between an off state with a set-up button and
 * an enrolled state. The enrolled state shows the enrolment date, the remaining recovery codes, a
 * new-codes button and, only when MFA is not required, a switch-off button. Dialogs get refresh as
 * a callback or call it after success, so the section shows the new state while the dialog is
 * still open.
 */
package be.tallenex.vaadincommon.core.views.security;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Optional;

/**
 * The profile's MFA section: shows the current state (switched off / since .. / required by policy)
 * and the actions that are available for it.
 */
public class MfaProfileSection extends VerticalLayout {

	private final User user;
	private final MfaService mfaService;

	public MfaProfileSection(User user, MfaService mfaService) {
		this.user = user;
		this.mfaService = mfaService;
		setPadding(false);
		setSpacing(false);
		setId("mfa-profile-section");
		refresh();
	}

	private void refresh() {
		// Clearing first means repeated calls replace the content instead of stacking copies.
		removeAll();
		add(new H4(Translations.translate("mfa.title")));

		boolean required = mfaService.isRequired(user);
		Optional<Instant> since = mfaService.enrolledSince(user);
		var buttons = new HorizontalLayout();

		if (since.isEmpty()) {
			add(new Paragraph(Translations.translate(required ? "mfa.profile.off-required" : "mfa.profile.off")));
			Button setUp = new Button(Translations.translate("mfa.profile.set-up"),
					e -> new MfaSetupDialog(user, mfaService, this::refresh).open());
			setUp.setId("mfa-profile-set-up");
			buttons.add(setUp);
		} else {
			// The instant is converted in the server's default time zone, then formatted in the
			// medium localized date style of the JVM's default locale.
			String date = since.get().atZone(ZoneId.systemDefault()).toLocalDate()
					.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
			add(new Paragraph(Translations.translate("mfa.profile.on", date, mfaService.remainingRecoveryCodes(user))));

			Button newCodes = new Button(Translations.translate("mfa.profile.new-codes"), e -> new MfaCodePromptDialog(
					Translations.translate("mfa.profile.new-codes"),
					Translations.translate("mfa.profile.new-codes.explanation"),
					code -> mfaService.newRecoveryCodes(user, code).map(codes -> {
						refresh();
						return MfaRecoveryCodesList.of(codes);
					})).open());
			newCodes.setId("mfa-profile-new-codes");
			buttons.add(newCodes);

			// When policy requires MFA the switch-off action is not offered, and an explanatory
			// note replaces it.
			if (!required) {
				Button off = new Button(Translations.translate("mfa.profile.switch-off"),
						e -> new MfaCodePromptDialog(Translations.translate("mfa.profile.switch-off"),
								Translations.translate("mfa.profile.switch-off.explanation"), code -> {
									// && short-circuits, so disable runs only after the code
									// verifies; if either step fails, the empty result keeps the
									// dialog open with the wrong-code error.
									if (mfaService.verify(user, code) && mfaService.disable(user)) {
										refresh();
										return Optional.of(new Paragraph(Translations.translate("mfa.profile.switched-off")));
									}
									return Optional.empty();
								}).open());
				off.setId("mfa-profile-switch-off");
				buttons.add(off);
			} else {
				add(new Paragraph(Translations.translate("mfa.profile.required")));
			}
		}
		add(buttons);
	}
}
