/*
 * Turns a list of recovery codes into a layout: a two-column CSS grid of monospaced spans plus a
 * tertiary button that copies all codes at once. Both the new-codes dialog in MfaProfileSection
 * and MfaRecoveryCodesView use it.
 */
package be.tallenex.vaadincommon.core.views.security;

import be.tallenex.vaadincommon.core.i18n.Translations;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;

/** The one-time recovery codes, shown as a two-column list with a copy-all button. */
final class MfaRecoveryCodesList {

	/**
	 * Not instantiable; of is the only entry point.
	 */
	private MfaRecoveryCodesList() {
	}

	static VerticalLayout of(List<String> codes) {
		var grid = new Div();
		grid.getStyle().set("display", "grid").set("grid-template-columns", "1fr 1fr")
				.set("gap", "var(--lumo-space-s) var(--lumo-space-l)");
		grid.setId("mfa-recovery-codes");
		codes.forEach(code -> {
			var item = new Span(code);
			item.addClassName("vc-font-mono");
			grid.add(item);
		});
		// The codes are joined once, when the layout is built, one per line, e.g. ["a1","b2"]
		// gives "a1\nb2". The text goes to the browser as the $0 parameter and is not spliced into
		// the script.
		String all = String.join("\n", codes);
		Button copy = new Button(Translations.translate("mfa.recovery.copy"), e -> {
			e.getSource().getElement().executeJs("navigator.clipboard.writeText($0)", all);
			// The notification is shown from the server right after the script is queued, without
			// waiting for the browser's clipboard result.
			Notification.show(Translations.translate("mfa.recovery.copied"));
		});
		copy.addThemeVariants(ButtonVariant.TERTIARY);
		var layout = new VerticalLayout(grid, copy);
		layout.setPadding(false);
		return layout;
	}
}
