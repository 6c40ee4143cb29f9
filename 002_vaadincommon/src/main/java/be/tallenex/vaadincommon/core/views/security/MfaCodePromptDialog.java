package be.tallenex.vaadincommon.core.views.security;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveDialog;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Optional;
import java.util.function.Function;

/**
 * Small dialog that asks for a TOTP code and passes it to an action. The code is marked invalid
 * when the action returns nothing, so a wrong code is corrected in place; a successful action's
 * result replaces the dialog content (e.g. freshly issued recovery codes).
 */
class MfaCodePromptDialog extends ResponsiveDialog {

	/**
	 * Runs the action on every confirm, so it can be called several times after wrong codes. An
	 * empty result keeps the dialog open; a present one becomes the new content.
	 */
	MfaCodePromptDialog(String title, String explanation, Function<String, Optional<Component>> action) {
		super(title);
		setContentWidth(420);
		setDraggable(true);

		TextField code = new TextField(Translations.translate("mfa.code"));
		// Lets browsers and password managers offer a one-time code for this field.
		code.getElement().setAttribute("autocomplete", "one-time-code");
		code.setWidthFull();
		code.setId("mfa-prompt-code");
		setContent(new VerticalLayout(new Paragraph(explanation), code));

		Button cancel = new Button(Translations.translate("common.cancel", "Cancel"), e -> close());
		Button confirm = new Button(Translations.translate("mfa.submit"), e -> {
			Optional<Component> result = action.apply(code.getValue());
			if (result.isEmpty()) {
				code.setErrorMessage(Translations.translate("mfa.error.wrong-code"));
				code.setInvalid(true);
				return;
			}
			// Replacing content and footer removes the confirm button, so a successful action
			// cannot be submitted a second time.
			setContent(result.get());
			Button close = new Button(Translations.translate("common.close", "Close"), c -> close());
			close.addThemeVariants(ButtonVariant.PRIMARY);
			close.setId("mfa-prompt-done");
			setFooter(close);
		});
		confirm.addThemeVariants(ButtonVariant.PRIMARY);
		confirm.setId("mfa-prompt-confirm");
		// Enter submits the same way as clicking confirm.
		addShortcut(confirm, Key.ENTER);
		addRightFooterComponent(cancel);
		addRightFooterComponent(confirm);
	}
}
