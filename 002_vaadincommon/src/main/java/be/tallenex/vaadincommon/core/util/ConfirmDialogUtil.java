/*
 * Builds and opens Vaadin ConfirmDialogs: a single OK message box, a confirm-or-cancel prompt, and
 * a prompt that adds a reject choice. Each call creates a new dialog. Confirm and reject handlers
 * close the dialog before passing the event to the caller's listener.
 */
package be.tallenex.vaadincommon.core.util;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;

import java.io.Serializable;

public class ConfirmDialogUtil {

	public static void showSimpleDialog(String header, String tekst) {
		var dialog = new ConfirmDialog();
		dialog.setHeader(header);
		dialog.setText(tekst);
		dialog.setConfirmText("OK");
		dialog.open();
	}

	/**
	 * The confirm button gets the "error primary" theme; the cancel listener is attached as given,
	 * without the extra close call that the confirm path makes.
	 */
	public static void askConfirmation(String header, String text, String confirmText, ComponentEventListener<ConfirmDialog.ConfirmEvent> confirmListener, String cancelText, ComponentEventListener<ConfirmDialog.CancelEvent> cancelListener) {
		var dialog = new ConfirmDialog();
		dialog.setHeader(header);
		dialog.setText(text);

		dialog.setCancelText(cancelText);
		dialog.setCancelable(true);
		dialog.addCancelListener(cancelListener);

		dialog.setConfirmText(confirmText);
		dialog.setConfirmButtonTheme("error primary");
		dialog.addConfirmListener(confirmEvent -> {
			// Closes before delegating, so the dialog is shut by the time the caller's listener
			// runs.
			dialog.close();
			confirmListener.onComponentEvent(confirmEvent);
		});
		dialog.open();
	}

	public static void rejectOrConfirm(String header, String text, String confirmText, ComponentEventListener<ConfirmDialog.ConfirmEvent> confirmListener, String rejectText, ComponentEventListener<ConfirmDialog.RejectEvent> rejectListener, String cancelText, ComponentEventListener<ConfirmDialog.CancelEvent> cancelListener) {
		var dialog = new ConfirmDialog();
		dialog.setHeader(header);
		dialog.setText(text);

		dialog.setCancelText(cancelText);
		dialog.setCancelable(true);
		dialog.addCancelListener(cancelListener);

		//region reject
			dialog.setRejectable(true);
			// Adds a reject button alongside cancel and confirm; like the confirm listener, its
			// listener is wrapped to close the dialog first.
			dialog.setRejectText(rejectText);
			dialog.addRejectListener(rejectEvent -> {
				dialog.close();
				rejectListener.onComponentEvent(rejectEvent);
			});
		//endregion
		//region accept/confirm
			dialog.setConfirmText(confirmText);
			dialog.setConfirmButtonTheme("error primary");
			dialog.addConfirmListener(confirmEvent -> {
				dialog.close();
				confirmListener.onComponentEvent(confirmEvent);
			});
		//endregion
		dialog.open();
	}
}
