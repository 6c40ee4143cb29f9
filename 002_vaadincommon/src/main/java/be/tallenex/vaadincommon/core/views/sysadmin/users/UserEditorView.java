/*
 * Shows one user in an editable form for system administrators, together with read-only cards for
 * that user's account memberships. EditorView calls createFormLayout to build the fields, and the
 * @PropertyId annotations tie each field to a User property. setModel then loads a user: it writes
 * the values into the fields through setUserValue, rebuilds the membership cards and decides
 * whether the MFA reset button is shown. The set-password and MFA-reset buttons act on the current
 * bean through UserManagementService and MfaService, and only for users that already have an id.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.users;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.dialogs.SetPasswordDialog;
import be.tallenex.vaadincommon.core.util.ConfirmDialogUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;

import java.io.Serializable;

public class UserEditorView extends EditorView<User> {

    @PropertyId("username")
    private TextField usernameField;
    @PropertyId("firstName")
    private TextField firstNameField;
    @PropertyId("lastName")
    private TextField lastNameField;
    @PropertyId("email")
    private EmailField emailField;
    @PropertyId("phone")
    private TextField phoneField;
    @PropertyId("active")
    private Checkbox activeField;
    @PropertyId("passwordChangeRequired")
    private Checkbox passwordChangeRequiredField;

    private final UserManagementService userManagementService;
    private final MfaService mfaService;
    private final AuthenticatedUser authenticatedUser;
    private Button setPasswordButton;
    private Button resetMfaButton;

    /**
     * The three services are stored for the button actions. Passing User.class to the parent gives
     * the editor the bean type it binds.
     */
    public UserEditorView(UserManagementService userManagementService,
                          MfaService mfaService,
                          AuthenticatedUser authenticatedUser) {

        super(User.class);
        this.userManagementService = userManagementService;
        this.mfaService = mfaService;
        this.authenticatedUser = authenticatedUser;
    }

    @Override
    protected Component createFormLayout() {
        FormLayout formLayout = new FormLayout();
        // Below 500px the form has one column and from 500px on it has two. Fields are added in
        // pairs so that on wide screens each pair shares a row.
        formLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2)
        );

        // Username field - read only
        usernameField = new TextField(Translations.translate("user.field.username", "Username"));
        usernameField.setReadOnly(true);

        firstNameField = new TextField(Translations.translate("user.field.first-name", "First Name"));
        lastNameField = new TextField(Translations.translate("user.field.last-name", "Last Name"));
        emailField = new EmailField(Translations.translate("user.field.email", "Email"));
        // This only shows the required marker. The empty-email check happens in
        // UsersLayout.saveUser when the user is saved.
        emailField.setRequiredIndicatorVisible(true);
        phoneField = new TextField(Translations.translate("user.field.phone", "Phone"));

        // Status checkboxes
        activeField = new Checkbox(Translations.translate("user.field.active", "Active"));
        activeField.setHelperText(Translations.translate("user.field.active.help", "Whether the user can log in"));
        passwordChangeRequiredField = new Checkbox(Translations.translate("user.field.password-change-required", "Password Change Required"));
        passwordChangeRequiredField.setHelperText(Translations.translate("user.field.password-change-required.help", "User must change password on next login"));

        formLayout.add(usernameField, emailField);
        formLayout.add(firstNameField, lastNameField);
        formLayout.add(phoneField);
        // The phone field spans both columns, so it gets a row of its own and the checkboxes start
        // on the next row.
        formLayout.setColspan(phoneField, 2);
        formLayout.add(activeField, passwordChangeRequiredField);

        // Set password button (opens the dialog only for existing users)
        setPasswordButton = SetPasswordDialog.createOpenButton(this::openSetPasswordDialog);
        formLayout.add(setPasswordButton);

        resetMfaButton = new Button(
                Translations.translate("mfa.reset"),
                VaadinIcon.MOBILE.create(),
                e -> confirmMfaReset());
        resetMfaButton.addThemeVariants(ButtonVariant.TERTIARY);
        resetMfaButton.setId("mfa-reset");
        // The button starts hidden. refreshMfaReset shows it once a persisted user who is enrolled
        // in MFA is loaded.
        resetMfaButton.setVisible(false);
        formLayout.add(resetMfaButton);

        // Account memberships section
        accountMembershipsSection = new VerticalLayout();
        accountMembershipsSection.setPadding(false);
        accountMembershipsSection.setSpacing(true);

        H3 membershipsHeader = new H3(Translations.translate("user.account-memberships.title", "Account Memberships"));
        accountMembershipsSection.add(membershipsHeader);

        // The horizontal rule separates the bound form from the membership cards, which are
        // display-only.
        VerticalLayout mainLayout = new VerticalLayout(formLayout, new Hr(), accountMembershipsSection);
        mainLayout.setPadding(false);
        mainLayout.setSpacing(true);

        return mainLayout;
    }

    /**
     * Holds the membership header followed by one card per membership.
     * refreshAccountMembershipsDisplay removes everything except the H3 header and rebuilds the
     * rest.
     */
    private VerticalLayout accountMembershipsSection;

    @Override
    public void setModel(DetailModel<User> model) {
        super.setModel(model);
        if (model != null) {
            var user = model.getBean();
            if (user != null) {
                // The binder shows a null active flag unticked; setUserValue shows it ticked, as
                // User.isLoginEnabled counts it, so an unchanged save keeps the user able to log in.
                setUserValue(user);
                resetDirty();
            }
            // This runs even when the bean is null, so switching to an empty model hides a reset
            // button left visible by the previous user.
            refreshMfaReset(user);
        }
    }

    private void refreshMfaReset(User user) {
        // The button is visible only when all three conditions hold, and they are checked in
        // order. A new user (null id) is therefore never passed to mfaService.isEnrolled.
        resetMfaButton.setVisible(user != null
                && user.getId() != null
                && mfaService.isEnrolled(user));
    }

    private void confirmMfaReset() {
        // The bean is read when the button is clicked, not when the form is built, so the action
        // targets whichever user is loaded at that moment.
        User user = getBean();
        if (user == null || user.getId() == null) return;
        ConfirmDialogUtil.askConfirmation(
                Translations.translate("mfa.reset"),
                Translations.translate("mfa.reset.confirm", user.getUsername()),
                Translations.translate("mfa.reset"),
                e -> {
                    // If no one is logged in, the reset is recorded as done by "?".
                    String resetBy = authenticatedUser.get()
                            .map(User::getUsername).orElse("?");
                    mfaService.resetBySystemAdministrator(user, resetBy);
                    // After the reset the enrolment check runs again, which normally hides the
                    // button for this user.
                    refreshMfaReset(user);
                    Notification.show(Translations.translate("mfa.reset.done", user.getUsername()));
                },
                Translations.translate("common.cancel", "Cancel"),
                e -> {
                }
        );
    }

    private void openSetPasswordDialog() {
        User user = getBean();
        // A user without an id has not been saved yet, so no dialog opens for it.
        if (user != null && user.getId() != null) {
            SetPasswordDialog dialog = new SetPasswordDialog(
                    userManagementService,
                    user.getId()
            );
            dialog.open();
        }
    }

    /**
     * Writes each property into its field directly. Missing text values show as empty text, and a
     * null active flag shows as ticked. For example, a user with a null phone and a null active
     * flag gets an empty phone field and a ticked Active box. A null user leaves every field and
     * the membership list unchanged.
     */
    public void setUserValue(User user) {
        if (user != null) {
            usernameField.setValue(user.getUsername() != null ? user.getUsername() : "");
            firstNameField.setValue(user.getFirstName() != null ? user.getFirstName() : "");
            lastNameField.setValue(user.getLastName() != null ? user.getLastName() : "");
            emailField.setValue(user.getEmail() != null ? user.getEmail() : "");
            phoneField.setValue(user.getPhone() != null ? user.getPhone() : "");
            activeField.setValue(user.getActive() != null ? user.getActive() : true);
            passwordChangeRequiredField.setValue(user.isPasswordChangeRequired());

            // Refresh account memberships display when user is set
            refreshAccountMembershipsDisplay(user);
        }
    }


    private void refreshAccountMembershipsDisplay(User user) {
        // Keeps only the H3 header, so repeated calls never pile up cards from earlier users.
        accountMembershipsSection.getChildren()
                .filter(component -> !(component instanceof H3))
                .forEach(accountMembershipsSection::remove);

        // A user without an id gets only the header and no "none" message.
        if (user == null || user.getId() == null) {
            return;
        }

        var accountUsers = user.getAccountUsers();
        if (accountUsers == null || accountUsers.isEmpty()) {
            Span noMemberships = new Span(Translations.translate("user.account-memberships.none", "No account memberships found"));
            noMemberships.getStyle().set("color", "var(--vaadin-text-color-secondary)");
            accountMembershipsSection.add(noMemberships);
            return;
        }

        for (var accountUser : accountUsers) {
            var membershipCard = createAccountMembershipCard(accountUser);
            accountMembershipsSection.add(membershipCard);
        }
    }

    private Component createAccountMembershipCard(AccountUser accountUser) {
        VerticalLayout card = new VerticalLayout();
        card.setPadding(true);
        card.setSpacing(true);
        card.getStyle()
                .set("border", "1px solid color-mix(in srgb, var(--vaadin-text-color) 10%, transparent)")
                .set("border-radius", "var(--vaadin-radius-m)")
                .set("background", "color-mix(in srgb, var(--vaadin-text-color) 5%, transparent)");

        // A membership without an account shows the translated "Unknown Account" label instead of
        // a name.
        Span accountName = new Span(accountUser.getAccount() != null ?
                accountUser.getAccount().getName() :
                Translations.translate("user.account.unknown", "Unknown Account"));
        accountName.getStyle().set("font-weight", "bold");

        Span statusBadge = new Span(accountUser.getStatus() != null ?
                accountUser.getStatus().toString() : "UNKNOWN");
        statusBadge.getElement().getThemeList().add("badge");
        // Badge colours: a null status shows "UNKNOWN" in the normal theme, ACTIVE is green
        // (success), INACTIVE is red (error), and any other value uses the normal theme.
        if (accountUser.getStatus() == null) {
            statusBadge.getElement().getThemeList().add("normal");
        } else {
            switch (accountUser.getStatus()) {
                case ACTIVE -> statusBadge.getElement().getThemeList().add("success");
                case INACTIVE -> statusBadge.getElement().getThemeList().add("error");
                default -> statusBadge.getElement().getThemeList().add("normal");
            }
        }

        card.add(accountName, statusBadge);

        // Add roles info
        if (accountUser.getRoles() != null && !accountUser.getRoles().isEmpty()) {
            // Each role name is appended followed by ", ", and the last separator is then cut off.
            // For example, roles ADMIN and USER give "Roles: ADMIN, USER, ", which becomes "Roles:
            // ADMIN, USER".
            StringBuilder rolesText = new StringBuilder(Translations.translate("user.field.roles", "Roles") + ": ");
            accountUser.getRoles().forEach(role -> rolesText.append(role.name()).append(", "));
            if (rolesText.length() > 2) {
                rolesText.setLength(rolesText.length() - 2); // Remove trailing ", "
            }

            Span roles = new Span(rolesText.toString());
            roles.getStyle()
                    .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))")
                    .set("color", "var(--vaadin-text-color-secondary)");
            card.add(roles);
        }

        return card;
    }
}
