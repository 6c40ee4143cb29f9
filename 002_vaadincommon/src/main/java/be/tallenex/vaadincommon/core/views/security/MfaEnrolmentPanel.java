/*
 * Renders a pending MFA enrolment two ways: the otpauth URI as a 200px QR image from MfaQrCode,
 * and the raw secret as monospaced text for typing by hand. It takes no input and only displays
 * the enrolment it is given.
 */
package be.tallenex.vaadincommon.core.views.security;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.mfa.MfaQrCode;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;

import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/** QR code and manual key for a pending enrolment. */
public class MfaEnrolmentPanel extends VerticalLayout {

	public MfaEnrolmentPanel(MfaService.PendingEnrolment enrolment) {
		setPadding(false);
		setAlignItems(Alignment.CENTER);
		add(new Paragraph(Translations.translate("mfa.enrol.intro")));
		Image qr = new Image(MfaQrCode.svgDataUri(enrolment.otpauthUri()), Translations.translate("mfa.enrol.qr-alt"));
		qr.setWidth("200px");
		qr.setHeight("200px");
		add(qr);
		Span key = new Span(groupsOfFour(enrolment.secret()));
		key.addClassNames("vc-font-mono");
		// The aria-label reuses the heading text so screen readers announce the grouped key with
		// the same label.
		key.getElement().setAttribute("aria-label", Translations.translate("mfa.enrol.manual-key"));
		add(new Paragraph(Translations.translate("mfa.enrol.manual-key")), key);
	}

	/**
	 * A space goes after each run of four characters unless that run ends the string, so
	 * "ABCDEFGHIJ" becomes "ABCD EFGH IJ" and "ABCDEFGH" becomes "ABCD EFGH", with no trailing
	 * space.
	 */
	private static String groupsOfFour(String secret) {
		return secret.replaceAll("(.{4})(?!$)", "$1 ");
	}
}
