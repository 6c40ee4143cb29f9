/*
 * Shows a form that attaches an existing user to one account with chosen roles and a membership
 * status. Construction stores the collaborators and builds the form, including a candidate list
 * fixed at that moment: every user from findAll, minus those already linked to the account,
 * compared by id. The link button runs linkUser, which checks the selection, then calls
 * linkUserToAccount with currentUser passed along. On success it closes the dialog before running
 * the optional callback. On failure the dialog stays open and shows an error notification.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.accountusers;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.UserService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class LinkExistingUserDialog extends Dialog {

    private final UserService userService;
    private final Account account;
    private final User currentUser;
    /**
     * Can be null, and linkUser checks for null before running it.
     */
    private final Runnable onSuccessCallback;

    /**
     * These three inputs are assigned in createDialogContent and read in linkUser, so the form
     * must be built before any click. The constructor does this.
     */
    private ComboBox<User> userComboBox;
    private MultiSelectComboBox<Role> rolesComboBox;
    private ComboBox<MembershipStatus> statusComboBox;

    public LinkExistingUserDialog(UserService userService, Account account, User currentUser, Runnable onSuccessCallback) {
        this.userService = userService;
        this.account = account;
        this.currentUser = currentUser;
        this.onSuccessCallback = onSuccessCallback;

        setModal(true);
        setDraggable(false);
        setResizable(false);
        setWidth("500px");

        createDialogContent();
    }

    private void createDialogContent() {
        H3 title = new H3(Translations.translate("accountusers.link.existing.user.title"));
        title.getStyle().set("margin", "0");

        // User selection using ComboBox (supports autocompletion)
        userComboBox = new ComboBox<>(Translations.translate("accountusers.link.existing.user.select"));
        userComboBox.setWidthFull();
        // Use a custom item label generator to show both username and full name for better identification
        userComboBox.setItemLabelGenerator(user -> {
            String label = user.getUsername();
            if (user.getFirstName() != null || user.getLastName() != null) {
                label += " (" + (user.getFirstName() != null ? user.getFirstName() : "") + 
                        " " + (user.getLastName() != null ? user.getLastName() : "") + ")";
            }
            return label.trim();
        });
        userComboBox.setPlaceholder(Translations.translate("accountusers.link.existing.user.select.placeholder"));

        // Load users that are not yet linked to this account
        List<Long> existingUserIds = userService.getUsersByAccountId(account.getId()).stream()
            .map(User::getId)
            .collect(Collectors.toList());
        
        List<User> availableUsers = userService.findAll().stream()
            .filter(user -> !existingUserIds.contains(user.getId()))
            .collect(Collectors.toList());
        
        userComboBox.setItems(availableUsers);

        // Roles selection
        rolesComboBox = new MultiSelectComboBox<>(Translations.translate("accountusers.link.existing.user.roles"));
        rolesComboBox.setWidthFull();
        // Every Role constant is offered and labelled with its raw enum name, not a translated
        // text.
        rolesComboBox.setItems(Role.values());
        rolesComboBox.setItemLabelGenerator(Enum::name);
        // Because USER is preselected, the empty-roles check in linkUser only fires if the user
        // clears the selection.
        rolesComboBox.setValue(Set.of(Role.USER)); // Default to USER role

        // Status selection
        statusComboBox = new ComboBox<>(Translations.translate("accountusers.link.existing.user.status"));
        statusComboBox.setWidthFull();
        statusComboBox.setItems(MembershipStatus.values());
        statusComboBox.setItemLabelGenerator(Enum::name);
        // The status starts as ACTIVE, so a new link is active unless changed.
        statusComboBox.setValue(MembershipStatus.ACTIVE); // Default to ACTIVE

        FormLayout formLayout = new FormLayout();
        formLayout.add(userComboBox, rolesComboBox, statusComboBox);
        // A single responsive step from width 0 keeps every field in one column at all widths.
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));

        Button cancelButton = new Button(Translations.translate("button.cancel"), e -> close());
        cancelButton.addThemeVariants(ButtonVariant.TERTIARY);
        
        Button linkButton = new Button(Translations.translate("accountusers.link.existing.user.button"), e -> linkUser());
        linkButton.addThemeVariants(ButtonVariant.PRIMARY);

        HorizontalLayout buttonLayout = new HorizontalLayout(cancelButton, linkButton);
        buttonLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        buttonLayout.setWidthFull();

        VerticalLayout layout = new VerticalLayout(title, formLayout, buttonLayout);
        layout.setPadding(true);
        layout.setSpacing(true);

        add(layout);
    }

    /**
     * Checks run in order, the user first and then the roles. Each failure shows a 3-second error
     * in the middle of the screen and returns at once, so one click shows at most one validation
     * error.
     */
    private void linkUser() {
        User selectedUser = userComboBox.getValue();
        Set<Role> selectedRoles = rolesComboBox.getValue();
        MembershipStatus selectedStatus = statusComboBox.getValue();

        if (selectedUser == null) {
            Notification notification = Notification.show(
                Translations.translate("accountusers.link.existing.user.error.no.user.selected"),
                3000, Notification.Position.MIDDLE
            );
            notification.addThemeVariants(NotificationVariant.ERROR);
            return;
        }

        if (selectedRoles == null || selectedRoles.isEmpty()) {
            Notification notification = Notification.show(
                Translations.translate("accountusers.link.existing.user.error.no.roles.selected"),
                3000, Notification.Position.MIDDLE
            );
            notification.addThemeVariants(NotificationVariant.ERROR);
            return;
        }

        try {
            // Any exception from the service is caught below. Its message is appended to the
            // translated error and shown for 5 seconds, and the dialog stays open so the user can
            // try again.
            userService.linkUserToAccount(selectedUser, account, selectedRoles, selectedStatus, currentUser);
            
            Notification notification = Notification.show(
                Translations.translate("accountusers.link.existing.user.success"),
                3000, Notification.Position.BOTTOM_START
            );
            notification.addThemeVariants(NotificationVariant.SUCCESS);
            
            // The dialog closes before the callback runs, so the callback always sees the dialog
            // already closed.
            close();
            if (onSuccessCallback != null) {
                onSuccessCallback.run();
            }
        } catch (Exception e) {
            Notification notification = Notification.show(
                Translations.translate("accountusers.link.existing.user.error") + ": " + e.getMessage(),
                5000, Notification.Position.MIDDLE
            );
            notification.addThemeVariants(NotificationVariant.ERROR);
        }
    }
}
