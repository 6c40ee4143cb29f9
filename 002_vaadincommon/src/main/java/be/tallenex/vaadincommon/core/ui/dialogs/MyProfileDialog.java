/*
 * Lets a user edit the first and last name of a given User and store it through UserService, with
 * the username shown but not editable. All constructors lead to the four-argument one, which sets
 * the title and width and then builds the content and the footer. The content holds the form, an
 * info box and any optional extra or security components, and its Binder is loaded from the user.
 * Saving validates the form, writes the fields into the user, calls the service and closes the
 * dialog; if the save throws, the old names are put back on the user and an error is shown.
 */
package be.tallenex.vaadincommon.core.ui.dialogs;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.ui.components.MessageDialog;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveDialog;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

/**
 * Dialog for users to manage their own profile.
 * This dialog inherits styling from ResponsiveDialog.
 * Only personal information (first name, last name) is editable here; the username is read-only.
 */
public class MyProfileDialog extends ResponsiveDialog {

    /**
     * The caller's own object is used: writeBean changes it in place, so the caller sees the new
     * names as soon as saveProfile writes them, before the service call.
     */
    private final User user;
    private final UserService userService;
    /**
     * Used through readBean and writeBean, not setBean, so typing in the fields leaves the user
     * unchanged until saveProfile runs.
     */
    private final Binder<User> binder = new Binder<>(User.class);
    private final Component extraContent;
    private final Component securityContent;
    private TextField firstNameField;
    private TextField lastNameField;
    private TextField usernameField;

    public MyProfileDialog(User user, UserService userService) {
        // A null extraContent and securityContent mean neither optional section is added.
        this(user, userService, null);
    }

    public MyProfileDialog(User user, UserService userService, Component extraContent) {
        this(user, userService, extraContent, null);
    }

    public MyProfileDialog(User user, UserService userService, Component extraContent, Component securityContent) {
        super(Translations.translate("myprofile.title", "My Profile"));
        this.user = user;
        this.userService = userService;
        // These must be assigned before initContent runs, because it checks both for null.
        this.extraContent = extraContent;
        this.securityContent = securityContent;

        // Set a reasonable width for the dialog
        setContentWidth(500);

        // The fields are created and bound here, so saveProfile, which the footer's save button
        // triggers, finds the binder already set up.
        initContent();
        initFooter();
    }

    private void initContent() {
        VerticalLayout content = new VerticalLayout();
        content.setPadding(true);
        content.setSpacing(true);

        FormLayout formLayout = new FormLayout();
        // Gives a single column from a minimum width of zero, so the fields stack at every screen
        // width.
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));

        // Username field (read-only - cannot be modified by user)
        usernameField = new TextField(Translations.translate("myprofile.username", "Username"));
        usernameField.setWidthFull();
        usernameField.setReadOnly(true); // Users cannot change their own username

        // First name field
        firstNameField = new TextField(Translations.translate("myprofile.first-name"));
        firstNameField.setRequiredIndicatorVisible(true);
        firstNameField.setWidthFull();
        firstNameField.setPlaceholder(Translations.translate("myprofile.first-name-placeholder"));

        // Last name field
        lastNameField = new TextField(Translations.translate("myprofile.last-name"));
        lastNameField.setRequiredIndicatorVisible(true);
        lastNameField.setWidthFull();
        lastNameField.setPlaceholder(Translations.translate("myprofile.last-name-placeholder"));

        formLayout.add(usernameField, firstNameField, lastNameField);

        // Add information section
        Div infoSection = new Div();
        infoSection.getStyle()
            .set("background-color", "color-mix(in srgb, var(--vaadin-text-color) 5%, transparent)")
            .set("border-radius", "var(--vaadin-radius-m)")
            .set("padding", "1rem")
            .set("margin-top", "1rem");

        Span infoText = new Span(Translations.translate("myprofile.info", "Your username cannot be changed. You can update your display name here."));
        infoText.getStyle()
            .set("display", "block")
            .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))")
            .set("color", "var(--vaadin-text-color-secondary)");

        infoSection.add(infoText);

        content.add(formLayout, infoSection);

        // Add extra content if provided
        if (extraContent != null) {
            // Extra content goes below the info box, and security content follows it.
            content.add(extraContent);
        }

        // Add security content if provided
        if (securityContent != null) {
            content.add(securityContent);
        }

        setContent(content);

        // Configure binder - only personal information can be edited
        binder.forField(firstNameField)
            .asRequired(Translations.translate("validation.required", "This field is required"))
            .bind(User::getFirstName, User::setFirstName);

        binder.forField(lastNameField)
            .asRequired(Translations.translate("validation.required", "This field is required"))
            .bind(User::getLastName, User::setLastName);

        // Username is read-only
        binder.forField(usernameField)
            .bind(User::getUsername, (bean, value) -> { /* Username cannot be changed by user */ });

        // Copies the user's values into the fields without tying the user to them, so Cancel
        // leaves the user as it was.
        binder.readBean(user);
    }

    private void initFooter() {
        Button cancelButton = new Button(Translations.translate("common.cancel", "Cancel"));
        cancelButton.addClickListener(e -> close());

        Button saveButton = new Button(Translations.translate("common.save", "Save"));
        saveButton.addThemeVariants(ButtonVariant.PRIMARY);
        saveButton.addClickListener(e -> saveProfile());

        addRightFooterComponent(cancelButton);
        addRightFooterComponent(saveButton);
    }

    private void saveProfile() {
        // Runs the required-field checks; an empty first or last name fails and skips every write.
        if (binder.validate().isOk()) {
            // Kept because writeBean changes the user before the service is called, and the catch
            // block needs these to undo that.
            String previousFirstName = user.getFirstName();
            String previousLastName = user.getLastName();
            try {
                // Values are written before the service call; if save throws, the previous names
                // are put back on the user object.
                binder.writeBean(user);
                userService.save(user);

                MessageDialog.showSuccess(
                        Translations.translate("myprofile.save-success-title", "Saved"),
                        Translations.translate("myprofile.save-success", "Your profile information has been updated successfully.")
                );
                close();
            } catch (Exception e) {
                // Only the two names are put back, since the username setter never changed
                // anything; the dialog stays open so the user can retry or cancel.
                user.setFirstName(previousFirstName);
                user.setLastName(previousLastName);
                MessageDialog.showError(
                        Translations.translate("myprofile.save-error-title"),
                        Translations.translate("myprofile.save-error") + e.getMessage()
                );
            }
        } else {
            // Nothing has been written to the user on this path, and the dialog stays open with
            // the field errors shown.
            MessageDialog.showError(
                    Translations.translate("validation.error-title", "Validation Error"),
                    Translations.translate("validation.error-message", "Please correct the errors in the form.")
            );
        }
    }

}
