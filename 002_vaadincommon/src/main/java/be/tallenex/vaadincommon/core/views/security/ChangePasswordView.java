/*
 * Shows a password change form to the logged-in user when their account is flagged for a change,
 * and sends everyone else to the root route before the view renders. The constructor builds a
 * centred card and wires two buttons. beforeEnter runs on each navigation to decide whether the
 * view stays. The change button runs changePassword, which checks the input in a fixed order and
 * compares the current password with the stored hash. It then saves the new hash with the flag
 * cleared, revokes remembered logins and reloads the browser at "/". Every failure is reported
 * through showError.
 */
package be.tallenex.vaadincommon.core.views.security;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserRepository;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.security.SystemAccountAllowed;
import be.tallenex.vaadincommon.core.services.UserManagementService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * View for changing the password when a password change is required.
 * Users without a required change are forwarded to the home page.
 */
@Route("change-password")
@PageTitle("Change Password")
@PermitAll
@SystemAccountAllowed
public class ChangePasswordView extends VerticalLayout implements BeforeEnterObserver {

	/**
	 * These collaborators are injected once through the constructor; AuthenticatedUser is read
	 * again on each beforeEnter and on each click, so both always use the current user.
	 */
	private final AuthenticatedUser authenticatedUser;
	private final UserRepository userRepository;
	private final PasswordEncoder passwordEncoder;
	private final UserManagementService userManagementService;

	/**
	 * The fields are kept as members so changePassword can read their values when the button is
	 * clicked.
	 */
	private final PasswordField currentPasswordField;
	private final PasswordField newPasswordField;
	private final PasswordField confirmPasswordField;
	private final Button changePasswordButton;
	private final Button logoutButton;

	/**
	 * Set only in beforeEnter from the user's flag; it stays false when no user is authenticated.
	 */
	private boolean passwordChangeRequired = false;

	public ChangePasswordView(
			final AuthenticatedUser authenticatedUser,
			final UserRepository userRepository,
			final PasswordEncoder passwordEncoder,
			final UserManagementService userManagementService) {
		this.authenticatedUser = authenticatedUser;
		this.userRepository = userRepository;
		this.passwordEncoder = passwordEncoder;
		this.userManagementService = userManagementService;

		// The root fills the page and centres the 400px card both horizontally and vertically.
		setSpacing(true);
		setPadding(true);
		setAlignItems(Alignment.CENTER);
		setJustifyContentMode(JustifyContentMode.CENTER);
		setSizeFull();

		VerticalLayout formLayout = new VerticalLayout();
		formLayout.setWidth("400px");
		formLayout.setSpacing(true);
		formLayout.setPadding(true);
		// The border colour is 20% of the text colour mixed with transparent, and the shadow uses
		// the CSS var() fallback, so the Lumo shadow applies when the Aura variable is undefined.
		formLayout.getStyle()
				.set("border", "1px solid color-mix(in srgb, var(--vaadin-text-color) 20%, transparent)")
				.set("border-radius", "var(--vaadin-radius-m)")
				.set("box-shadow", "var(--aura-shadow-m, var(--lumo-box-shadow-m))");

		H2 title = new H2("Change Password");
		formLayout.add(title);

		Paragraph info = new Paragraph("For security reasons, you must change your password before continuing.");
		info.getStyle().set("color", "var(--vaadin-text-color-secondary)");
		formLayout.add(info);

		currentPasswordField = new PasswordField("Current Password");
		currentPasswordField.setWidthFull();
		currentPasswordField.setRequired(true);
		formLayout.add(currentPasswordField);

		newPasswordField = new PasswordField("New Password");
		newPasswordField.setWidthFull();
		newPasswordField.setRequired(true);
		// This hint mirrors the 8-character check in changePassword; change both together.
		newPasswordField.setHelperText("Minimum 8 characters");
		formLayout.add(newPasswordField);

		confirmPasswordField = new PasswordField("Confirm New Password");
		confirmPasswordField.setWidthFull();
		confirmPasswordField.setRequired(true);
		formLayout.add(confirmPasswordField);

		changePasswordButton = new Button("Change Password");
		changePasswordButton.addThemeVariants(ButtonVariant.PRIMARY);
		changePasswordButton.setWidthFull();
		// The required markers do not block the click, so changePassword repeats the empty checks
		// itself.
		changePasswordButton.addClickListener(e -> changePassword());
		formLayout.add(changePasswordButton);

		logoutButton = new Button("Logout");
		logoutButton.setWidthFull();
		logoutButton.addClickListener(e -> logout());
		formLayout.add(logoutButton);

		add(formLayout);
	}

	/**
	 * When no user is authenticated the Optional is empty, nothing is forwarded and the form
	 * renders. For example, a user whose flag is false who opens /change-password lands on the
	 * root route instead.
	 */
	@Override
	public void beforeEnter(final BeforeEnterEvent event) {
		// Check if user is required to change password
		authenticatedUser.get().ifPresent(user -> {
			passwordChangeRequired = user.isPasswordChangeRequired();

			// If password change is not required, redirect to home
			if (!passwordChangeRequired) {
				event.forwardTo("");
			}
		});
	}

	/**
	 * The checks stop at the first failure, so only one error shows; for example "abc" with
	 * confirmation "abd" is rejected for length before the mismatch is reported.
	 */
	private void changePassword() {
		String currentPassword = currentPasswordField.getValue();
		String newPassword = newPasswordField.getValue();
		String confirmPassword = confirmPasswordField.getValue();

		// Validate current password
		if (currentPassword == null || currentPassword.isEmpty()) {
			showError("Please enter your current password");
			return;
		}

		// Validate new password
		if (newPassword == null || newPassword.isEmpty()) {
			showError("Please enter a new password");
			return;
		}

		// Validate password strength
		if (newPassword.length() < 8) {
			showError("Password must be at least 8 characters long");
			return;
		}

		// Validate password confirmation
		if (!newPassword.equals(confirmPassword)) {
			showError("New passwords do not match");
			return;
		}

		// Ensure new password is different from current
		if (currentPassword.equals(newPassword)) {
			showError("New password must be different from current password");
			return;
		}

		// Verify current password
		authenticatedUser.get().ifPresentOrElse(iUser -> {
			// Only the concrete User carries a hashed password and can be saved through
			// UserRepository, so other implementations are refused here.
			if (!(iUser instanceof User)) {
				showError("Invalid user type");
				return;
			}
			User user = (User) iUser;

			// When the hash does not match, the method returns before anything is written.
			if (!passwordEncoder.matches(currentPassword, user.getHashedPassword())) {
				showError("Current password is incorrect");
				return;
			}

			// Update password
			user.setHashedPassword(passwordEncoder.encode(newPassword));
			user.setPasswordChangeRequired(false);
			userRepository.save(user);
			userManagementService.revokeRememberedLogins(user.getUsername());

			Notification notification = Notification.show(
					"Password changed successfully! Redirecting...",
					3000,
					Notification.Position.MIDDLE
			);
			notification.addThemeVariants(NotificationVariant.SUCCESS);

			// Navigate to the home page with a full page reload
			getUI().ifPresent(ui -> ui.getPage().setLocation("/"));
		}, () -> {
			// Reached when no user is authenticated at click time.
			showError("User not found");
		});
	}

	/**
	 * This gives a way out of the view without changing the password; all the work is in
	 * AuthenticatedUser.
	 */
	private void logout() {
		authenticatedUser.logout();
	}

	/**
	 * Errors stay 3000 ms in the middle with the error theme, the same duration and position as
	 * the success message.
	 */
	private void showError(String message) {
		Notification notification = Notification.show(message, 3000, Notification.Position.MIDDLE);
		notification.addThemeVariants(NotificationVariant.ERROR);
	}
}
