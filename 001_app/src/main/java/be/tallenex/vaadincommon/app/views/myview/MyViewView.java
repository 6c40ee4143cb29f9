/*
 * Serves as a showcase page at the application root. Buttons open each message dialog type, plain
 * and CommonDialog variants, and a deliberate exception, and a popover dropdown and a euro amount
 * field follow them. Six spans at the top run translation checks: three keys each go through both
 * I18NProvider and Translations, and each result is labelled OK or ERROR against expected text.
 */
package be.tallenex.vaadincommon.app.views.myview;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.license.RequiresValidLicense;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;
import be.tallenex.vaadincommon.core.ui.components.MessageDialog;
import be.tallenex.vaadincommon.core.ui.components.fields.PopoverDropdownField;
import be.tallenex.vaadincommon.core.ui.util.UIUtils;

import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

/**
 * The empty route makes this the root page, and menu order 0 puts it before the order-1 entries.
 */
@Route("")
@Menu(order = 0, icon = "line-awesome/svg/pencil-ruler-solid.svg")
@RolesAllowed({"USER", "ADMIN"})
@RequiresValidLicense
public class MyViewView extends Composite<VerticalLayout> implements WithDynamicTitle {

    public MyViewView() {
        getContent().setWidth("100%");
        // Full width plus flex-grow lets the layout fill the space its parent gives it.
        getContent().getStyle().set("flex-grow", "1");
        Button successDialogButton = new Button(I18NProvider.translate("myview.button.success"), e -> {
            MessageDialog.showSuccess("Succes!", "Succes omschrijving.");
        });
        Button errorDialogButton = new Button("ErrorDialog", e -> {
            MessageDialog.showError("Fout!", "Fout omschrijving.");
        });
        Button warningDialogButton = new Button("WarningDialog", e -> {
            MessageDialog.showWarning("Waarschuwing!", "Waarschuwing omschrijving.");
        });
        Button infoDialogButton = new Button("InfoDialog", e -> {
            MessageDialog.showInfo("Informatie!", "Informatie omschrijving.");
        });

        Button errorButton = new Button("Trigger Error", e -> {
            // The exception is not caught in this view; it leaves the listener and goes to
            // Vaadin's error handling.
            throw new RuntimeException("This is a test error!");
        });

        Button dialogButton = new Button("Dialog", e -> {
            // A new dialog is built on each click and is not kept in a field.
            Dialog dialog = new Dialog();
            dialog.add(new TextField("TextField"));
            dialog.open();
        });

        Button commonDialogButton = new Button("CommonDialog", e -> {
            CommonDialog dialog = new CommonDialog("CommonDialog Title");
            dialog.setContent(new TextField("TextField"));
            dialog.open();
        });

        Button commonDialogWithFooterButton = new Button("CommonDialog with footer", e -> {
            CommonDialog dialog = new CommonDialog("CommonDialog Title");
            dialog.setContent(new TextField("TextField"));
            dialog.setFooter(new Button("Save"));
            dialog.open();
        });

        Button commonDialogWithFooterAndLargeContentButton = new Button("CommonDialog with footer and large content", e -> {
            CommonDialog dialog = new CommonDialog("CommonDialog Title");
            // A fixed 600 px width, with the text area at 100%, keeps the 4000-character text
            // wrapping inside the dialog instead of widening it.
            dialog.setWidth(600, Unit.PIXELS);
            TextArea textArea = new TextArea();
            textArea.setWidth(100, Unit.PERCENTAGE);
            textArea.setValue(MyFiewHelper.longText);
            dialog.setContent(
                    textArea
            );
            dialog.setFooter(new Button("Save"));
            dialog.open();
        });

        PopoverDropdownField popoverDropdownField = new PopoverDropdownField();

        BigDecimalField amountField = UIUtils.createEuroField("Amount");

        // For "menuitem.applicationlistview" through I18NProvider, the expected text is the key
        // itself. Through Translations it is the label "Applicatielijsten", so the two rows check
        // different results for one key.
        getContent().add(
                new Span(translateAndTest("myview.button.success", "Succes Dialoog", "common-app", I18NProvider::translate, "I18NProvider")),
                new Span(translateAndTest("myview.button.success", "Succes Dialoog", "common-app", Translations::translate, "CommonTranslations")),
                new Span(translateAndTest("menuitem.usersview", "Gebruikers overzicht", "common-app", I18NProvider::translate, "I18NProvider")),
                new Span(translateAndTest("menuitem.usersview", "Gebruikers overzicht", "common-app", Translations::translate, "CommonTranslations")),
                new Span(translateAndTest("menuitem.applicationlistview", "menuitem.applicationlistview", "common-lib", I18NProvider::translate, "I18NProvider")),
                new Span(translateAndTest("menuitem.applicationlistview", "Applicatielijsten", "common-lib", Translations::translate, "CommonTranslations")),
                successDialogButton, errorDialogButton, warningDialogButton, infoDialogButton, errorButton, dialogButton,
                commonDialogButton, commonDialogWithFooterButton, commonDialogWithFooterAndLargeContentButton,
                popoverDropdownField,
                amountField
        );
    }

    // The check passes when the translation merely ends with the expected text, so a prefixed
    // result such as "x Succes Dialoog" still reports OK. The source argument appears only in the
    // returned label. A null translation throws at endsWith.
    private String translateAndTest(String key, String expectedText, String source, TranslateExecutor executor, String executorName) {
        String translation = executor.translate(key);
        String error = " (OK)";
        if(!translation.endsWith(expectedText)) {
            error = " (ERROR: expected '"+expectedText+" doesn't match')";
        }
        // Example output: "I18NProvider.translate('menuitem.usersview') (uit common-app):
        // Gebruikers overzicht (OK)".
        return executorName + ".translate('" + key + "') (uit " + source + "): " + translation + error;
    }

    // A single-method interface, so I18NProvider::translate and Translations::translate can be
    // passed interchangeably to translateAndTest.
    private interface TranslateExecutor {
        String translate(String key);
    }
}
