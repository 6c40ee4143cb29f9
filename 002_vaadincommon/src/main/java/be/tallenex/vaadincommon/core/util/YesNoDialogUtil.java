/*
 * Opens a confirm dialog with yes and no buttons, using translated default labels unless others
 * are given, and runs the matching callback for the chosen answer.
 */
package be.tallenex.vaadincommon.core.util;

import be.tallenex.vaadincommon.core.i18n.Translations;

import com.vaadin.flow.component.confirmdialog.ConfirmDialog;

import java.io.Serializable;

public class YesNoDialogUtil {

    public static void askYesNo(String header, String text, Runnable onYes) {
        askYesNo(header, text, onYes, null);
    }

    public static void askYesNo(String header, String text, Runnable onYes, Runnable onNo) {
        askYesNo(header, text, Translations.translate("common.yes"), onYes, Translations.translate("common.no"), onNo);
    }

    public static void askYesNo(String header, String text, String yesText, Runnable onYes, String noText, Runnable onNo) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setHeader(header);
        dialog.setText(text);
        dialog.setCancelable(true);
        dialog.setCancelText(noText);
        // Both listeners close the dialog before running their callback; a null callback is
        // skipped, so that button only closes the dialog.
        dialog.addCancelListener(e -> {
            dialog.close();
            if (onNo != null) {
                onNo.run();
            }
        });
        dialog.setConfirmText(yesText);
        dialog.addConfirmListener(e -> {
            dialog.close();
            if (onYes != null) {
                onYes.run();
            }
        });
        // Returns right after opening; the callbacks run later, from the listeners.
        dialog.open();
    }
}
