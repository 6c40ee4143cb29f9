package be.tallenex.vaadincommon.core.ui.dialogs;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.UserException;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;
import be.tallenex.vaadincommon.core.ui.components.MessageDialog;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;

import io.micrometer.common.util.StringUtils;

/**
 * Vaadin Flow implementation of the SetPasswordDialog.
 * Lets a password be entered twice and passes it to a PasswordWriter,
 * e.g. for administrators setting the password of another user.
 * Extends CommonDialog.
 */
public class SetPasswordDialog extends CommonDialog {

    /**
     * Receives the password only after both fields are filled and equal.
     */
    private final PasswordWriter passwordWriter;
    private final PasswordField passwordField;
    private final PasswordField confirmPasswordField;

    /**
     * Constructor for admin password change.
     * 
     * @param userManagementService The service for user management
     * @param userId The ID of the user whose password should be changed
     */
    public SetPasswordDialog(UserManagementService userManagementService, Long userId) {
        // userId is captured now; the admin call runs only when Save passes its checks.
        this((String newPassword) -> userManagementService.setPasswordByAdmin(userId, newPassword));
    }

    /**
     * Constructor with custom password write handler.
     * 
     * @param passwordWriter Function to handle password writing
     */
    public SetPasswordDialog(PasswordWriter passwordWriter) {
        super(Translations.translate("account_user.change-password.dialog.title"));
        this.passwordWriter = passwordWriter;

        setContentWidth(400);

        // Create password fields
        passwordField = new PasswordField(Translations.translate("account_user.change-password.field.password"));
        passwordField.setWidthFull();
        // The required indicator is visual only; emptiness is checked in save().
        passwordField.setRequiredIndicatorVisible(true);

        confirmPasswordField = new PasswordField(Translations.translate("account_user.change-password.field.confirm-password"));
        confirmPasswordField.setWidthFull();
        confirmPasswordField.setRequiredIndicatorVisible(true);

        // Create a layout to hold the fields
        VerticalLayout layout = new VerticalLayout(passwordField, confirmPasswordField);
        layout.setPadding(true);
        layout.setSpacing(true);

        // Set the content
        setContent(layout);

        // Cancel button
        Button cancelButton = new Button(Translations.translate("view.cancel"), e -> close());
        cancelButton.addThemeVariants(ButtonVariant.TERTIARY);
        
        // Save button
        Button saveButton = new Button(Translations.translate("view.save"), e -> save());
        saveButton.addThemeVariants(ButtonVariant.PRIMARY);

        addLeftFooterComponent(cancelButton);
        addRightFooterComponent(saveButton);
    }

    /**
     * Helper method to create a button that opens the SetPasswordDialog.
     * 
     * @param onClick The action to perform when the button is clicked
     * @return A Button component that can be added to a layout
     */
    public static Button createOpenButton(Runnable onClick) {
        // The button does not create the dialog itself; onClick decides what to open.
        Button button = new Button(Translations.translate("account_user.change-password"), VaadinIcon.KEY.create());
        button.addThemeVariants(ButtonVariant.TERTIARY);
        button.addClickListener(e -> onClick.run());
        return button;
    }

    /**
     * Validates the passwords and saves them.
     */
    private void save() {
        // Values are read at click time. The checks run in order and stop at the first failure,
        // leaving the dialog open.
        String password = passwordField.getValue();
        String confirmPassword = confirmPasswordField.getValue();

        // Validate password
        if (StringUtils.isEmpty(password)) {
            MessageDialog.showWarning(
                    Translations.translate("account_user.change-password.error.title"),
                    Translations.translate("account_user.change-password.error.password-required")
            );
            return;
        }

        // Validate confirm password
        if (StringUtils.isEmpty(confirmPassword)) {
            MessageDialog.showWarning(
                    Translations.translate("account_user.change-password.error.title"),
                    Translations.translate("account_user.change-password.error.confirm-password-required")
            );
            return;
        }

        // Validate passwords match
        if (!password.equals(confirmPassword)) {
            MessageDialog.showWarning(
                    Translations.translate("account_user.change-password.error.title"),
                    Translations.translate("account_user.change-password.error.passwords-not-equal")
            );
            return;
        }

        // write runs first, and success is shown and the dialog closed only if it returns. A
        // UserException or any RuntimeException keeps the dialog open and shows the exception
        // message.
        try {
            // Save the password
            passwordWriter.write(password);

            // Show success message and close dialog
            MessageDialog.showSuccess(
                    Translations.translate("account_user.change-password.success.title"),
                    Translations.translate("account_user.change-password.success.message")
            );
            close();
        } catch (UserException | RuntimeException ex) {
            // Show error message
            MessageDialog.showError(
                    Translations.translate("account_user.change-password.error.title"),
                    Translations.translate("account_user.change-password.error.message") + ": " + ex.getMessage()
            );
        }
    }
    
    /**
     * Functional interface for password writing.
     */
    @FunctionalInterface
    public interface PasswordWriter {
        /**
         * Implementations may throw UserException to reject the password; its message is shown to
         * the user.
         */
        void write(String password) throws UserException;
    }
}
