/*
 * Shows a page that lets an admin manage the current account's roles and their permissions.
 * beforeEnter loads the account from the session and calls refreshView, which clears the page and
 * rebuilds two cards from service data. The first card adds, renames and deletes roles. The second
 * is a grid with one row per permission and one checkbox column per role. Adding, renaming or
 * deleting a role saves through AccountRoleService and then calls refreshView again. Ticking a
 * checkbox saves at once but leaves the page as it is. Every handler relies on the account field
 * that beforeEnter sets.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.accountroles;

import static be.tallenex.vaadincommon.core.i18n.Translations.translate;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.license.RequiresValidLicense;
import be.tallenex.vaadincommon.core.security.CommonPermissions;
import be.tallenex.vaadincommon.core.security.LicensePermissionProvider;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.util.ConfirmDialogUtil;
import be.tallenex.vaadincommon.core.views.MenuGroup;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.vaadin.lineawesome.LineAwesomeIcon;

@Route(value = AccountRoleMatrixView.ACCOUNT_ROLES_MATRIX_ROUTE_TEMPLATE)
@Menu(order = 3, icon = "line-awesome/svg/shield-alt-solid.svg")
@MenuGroup(value = "gebruikersbeheer", order = 10)
@RolesAllowed({"ADMIN", "SYSTEM_ADMIN"})
@RequiresValidLicense(accountLicenceSufficesForAdmin = true)
public class AccountRoleMatrixView extends VerticalLayout implements BeforeEnterObserver, WithDynamicTitle {

    // Route path for this view, also used as the @Route value.
    public static final String ACCOUNT_ROLES_MATRIX_ROUTE_TEMPLATE = "accountrolesmatrix";

    private final AccountRoleService accountRoleService;
    private final LicensePermissionProvider licensePermissionProvider;

    // Set in beforeEnter and read by refreshView and the add-role handler; it stays null until the
    // first navigation into the view.
    private Account account;

    public AccountRoleMatrixView(AccountRoleService accountRoleService,
                                 LicensePermissionProvider licensePermissionProvider) {
        this.accountRoleService = accountRoleService;
        this.licensePermissionProvider = licensePermissionProvider;

        setSizeFull();
        setPadding(true);
        setSpacing(true);
        getStyle().set("overflow-y", "auto");
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // The account is reloaded on each navigation, so the view always reflects the account in
        // the current session.
        account = accountRoleService.getAccountById(SessionContext.sessionContext().getAccountId());
        refreshView();
    }

    private void refreshView() {
        // Clearing first keeps repeated refreshes from stacking copies of both cards.
        removeAll();
        List<AccountRole> roles = accountRoleService.getAllAccountRoles(account);
        // The rows are the permissions the role editor offers: those grantable under the account's
        // license plus the common ones. The TreeSet orders them by key and removes duplicates.
        Set<String> permissions = new TreeSet<>(licensePermissionProvider.getGrantablePermissions(account));
        permissions.addAll(CommonPermissions.getAll());

        // The role card goes above the matrix, so a role added there appears as a new column below
        // after the refresh.
        add(buildRoleManagementCard(roles));
        add(buildPermissionMatrix(roles, permissions));
    }

    // ── Section 1: Role management (chips + add) ─────────────────────────────

    private Component buildRoleManagementCard(List<AccountRole> roles) {
        VerticalLayout card = createCard();

        // Card header with icon
        HorizontalLayout header = new HorizontalLayout();
        header.setAlignItems(Alignment.CENTER);
        header.setSpacing(true);
        header.getStyle().set("margin-bottom", "1rem");

        Span iconWrapper = new Span();
        // Each var() falls back to the Lumo primary color when the Aura accent variable is not
        // defined.
        iconWrapper.getStyle()
                .set("background", "color-mix(in srgb, var(--aura-accent-color, var(--lumo-primary-color)) 10%, transparent)")
                .set("border-radius", "50%")
                .set("padding", "10px")
                .set("display", "flex")
                .set("align-items", "center")
                .set("justify-content", "center");
        var shieldIcon = LineAwesomeIcon.SHIELD_ALT_SOLID.create();
        shieldIcon.getStyle().set("color", "var(--aura-accent-color, var(--lumo-primary-color))");
        shieldIcon.setSize("24px");
        iconWrapper.add(shieldIcon);

        VerticalLayout titleBlock = new VerticalLayout();
        titleBlock.setPadding(false);
        titleBlock.setSpacing(false);
        H2 title = new H2(translate("account_role_matrix.title"));
        title.getStyle().set("margin", "0");
        Paragraph subtitle = new Paragraph(translate("account_role_matrix.subtitle"));
        subtitle.getStyle().set("margin", "0").set("color", "var(--vaadin-text-color-secondary)").set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");
        titleBlock.add(title, subtitle);

        header.add(iconWrapper, titleBlock);
        card.add(header);

        // Add new role row
        HorizontalLayout addRow = new HorizontalLayout();
        // Baseline alignment lines up the button's text with the text in the field.
        addRow.setAlignItems(Alignment.BASELINE);
        addRow.setWidthFull();

        TextField newRoleField = new TextField();
        newRoleField.setPlaceholder(translate("account_role_matrix.new_role.placeholder"));
        newRoleField.setMaxWidth("400px");
        newRoleField.setWidthFull();

        Button addButton = new Button(translate("account_role_matrix.new_role.button"), new Icon(VaadinIcon.PLUS));
        addButton.addThemeVariants(ButtonVariant.PRIMARY);
        // Input is trimmed, so a blank or whitespace-only entry saves nothing. This handler does
        // not check for duplicate names. The service builds the new role for the account before
        // the name is set and the role is saved. The refresh then shows the new chip and a new
        // matrix column.
        addButton.addClickListener(e -> {
            String name = newRoleField.getValue().trim();
            if (name.isEmpty()) return;
            AccountRole role = accountRoleService.buildAccountRole(account);
            role.setName(name);
            accountRoleService.save(role);
            newRoleField.clear();
            refreshView();
        });

        addRow.add(newRoleField, addButton);
        card.add(addRow);

        // Role chips list
        FlexLayout chipsRow = new FlexLayout();
        // Chips wrap onto new lines when there are more roles than fit in one row.
        chipsRow.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        chipsRow.getStyle().set("gap", "0.5rem");

        // One chip per role, in the order the service returns them.
        for (AccountRole role : roles) {
            chipsRow.add(buildRoleChip(role));
        }
        card.add(chipsRow);

        return card;
    }

    private Component buildRoleChip(AccountRole role) {
        HorizontalLayout chip = new HorizontalLayout();
        chip.setAlignItems(Alignment.CENTER);
        chip.setSpacing(false);
        chip.getStyle()
                .set("border", "1px solid color-mix(in srgb, var(--vaadin-text-color) 20%, transparent)")
                .set("border-radius", "var(--vaadin-radius-m)")
                .set("padding", "4px 4px 4px 10px")
                .set("gap", "2px");

        Span nameSpan = new Span(role.getName());
        nameSpan.getStyle().set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))").set("font-weight", "500");

        var pencilIcon = LineAwesomeIcon.PENCIL_ALT_SOLID.create();
        pencilIcon.setSize("18px");
        Button editBtn = new Button(pencilIcon);
        editBtn.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.SMALL);
        editBtn.getStyle().set("color", "var(--vaadin-text-color-secondary)");
        // The rename dialog gets the role object from this render; the save handler reloads it by
        // id before writing.
        editBtn.addClickListener(e -> openRenameDialog(role));

        var trashIcon = LineAwesomeIcon.TRASH_SOLID.create();
        trashIcon.setSize("18px");
        Button deleteBtn = new Button(trashIcon);
        deleteBtn.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.SMALL, ButtonVariant.ERROR);
        // Deletion runs only from the confirm callback; cancelling does nothing.
        deleteBtn.addClickListener(e ->
                ConfirmDialogUtil.askConfirmation(
                        translate("account_role_matrix.delete.confirm.header"),
                        translate("account_role_matrix.delete.confirm.text", role.getName()),
                        translate("common.delete"),
                        confirmed -> {
                            // The refresh rebuilds both cards, so the deleted role's chip and
                            // matrix column both disappear.
                            accountRoleService.deleteById(role.getId());
                            refreshView();
                        },
                        translate("common.cancel"),
                        cancelled -> {}
                )
        );

        chip.add(nameSpan, editBtn, deleteBtn);
        return chip;
    }

    private void openRenameDialog(AccountRole role) {
        Dialog dialog = new Dialog();
        dialog.setHeaderTitle(translate("account_role_matrix.rename.title"));

        TextField nameField = new TextField(translate("account_role.field.name"));
        // The field is prefilled with the name from the last render, which can differ from what is
        // stored now.
        nameField.setValue(role.getName());
        nameField.setWidthFull();
        nameField.setMinWidth("300px");

        // An empty name leaves the dialog open and saves nothing. The role is reloaded by id before
        // the new name is applied, so changes stored since the last refresh are kept.
        Button saveBtn = new Button(translate("common.save"), e -> {
            String newName = nameField.getValue().trim();
            if (!newName.isEmpty()) {
                // If the role no longer exists, nothing is saved, but the dialog still closes and
                // the page refreshes.
                accountRoleService.getById(role.getId()).ifPresent(freshRole -> {
                    freshRole.setName(newName);
                    accountRoleService.save(freshRole);
                });
                dialog.close();
                refreshView();
            }
        });
        saveBtn.addThemeVariants(ButtonVariant.PRIMARY);

        // Closing without saving leaves the role unchanged.
        Button cancelBtn = new Button(translate("common.cancel"), e -> dialog.close());

        dialog.add(nameField);
        dialog.getFooter().add(cancelBtn, saveBtn);
        dialog.open();
    }

    // ── Section 2: Permission matrix (module × roles) ────────────────────────

    private Component buildPermissionMatrix(List<AccountRole> roles, Set<String> permissions) {
        VerticalLayout card = createCard();

        H2 title = new H2(translate("account_role_matrix.matrix.title"));
        title.getStyle().set("margin", "0 0 4px 0");
        Paragraph subtitle = new Paragraph(translate("account_role_matrix.matrix.subtitle"));
        subtitle.getStyle().set("margin", "0 0 1rem 0").set("color", "var(--vaadin-text-color-secondary)").set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");
        card.add(title, subtitle);

        // The grid is built only when there is at least one role and at least one permission;
        // otherwise a message is shown instead.
        if (roles.isEmpty() || permissions.isEmpty()) {
            Paragraph empty = new Paragraph(translate("account_role_matrix.matrix.empty"));
            empty.getStyle().set("color", "var(--vaadin-text-color-secondary)");
            card.add(empty);
            return card;
        }

        // Each grid item is one permission key, so each row stands for one permission.
        Grid<String> grid = new Grid<>();
        // The grid grows to show every row instead of scrolling inside itself. Scrolling happens
        // on the page, which the constructor sets to overflow-y auto.
        grid.setAllRowsVisible(true);
        grid.addThemeVariants(GridVariant.NO_BORDER);
        grid.setWidthFull();

        // The first column shows the translated label for each permission key.
        grid.addColumn(Translations::translatePermission)
                .setHeader(translate("account_role_matrix.matrix.column.module"))
                .setFlexGrow(1)
                .setAutoWidth(true);

        List<AccountRole> roleList = new ArrayList<>(roles);
        for (final AccountRole role : roleList) {
            // The id and name are read once per column. The checkbox handler uses only the id and
            // reloads the role each time it saves.
            final Long roleId = role.getId();
            final String roleName = role.getName();
            // The renderer runs once per row for this role. Each checkbox starts ticked if the
            // role's permissions at render time contain that row's key.
            grid.addComponentColumn(permission -> {
                Checkbox cb = new Checkbox();
                cb.setValue(role.getPermissions().contains(permission));
                cb.addValueChangeListener(e -> {
                    // Only changes made by the user are saved, so setting a value from the server
                    // never writes to the database.
                    if (e.isFromClient()) {
                        // Each toggle reloads the role and adds or removes only this one key
                        // before saving, so other permissions stored for the role are kept.
                        // Ticking and then unticking without a refresh first adds and then removes
                        // the key. If the role is gone, nothing is saved and no notification
                        // appears.
                        accountRoleService.getById(roleId).ifPresent(freshRole -> {
                            if (e.getValue()) {
                                freshRole.getPermissions().add(permission);
                            } else {
                                freshRole.getPermissions().remove(permission);
                            }
                            accountRoleService.save(freshRole);
                            // Shows a success notice for 2000 ms at the bottom start of the
                            // screen.
                            Notification.show(translate("account_role.saved"), 2000, Notification.Position.BOTTOM_START)
                                    .addThemeVariants(NotificationVariant.SUCCESS);
                        });
                    }
                });
                return cb;
            }).setHeader(roleName).setAutoWidth(true).setFlexGrow(0);
        }

        // Rows follow the sorted order of the TreeSet built in refreshView.
        grid.setItems(new ArrayList<>(permissions));
        card.add(grid);
        return card;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private VerticalLayout createCard() {
        // Both sections use this card style, so they look the same.
        VerticalLayout card = new VerticalLayout();
        card.setPadding(true);
        card.setSpacing(true);
        card.setWidthFull();
        card.getStyle()
                .set("background", "var(--vaadin-background-color)")
                .set("border-radius", "var(--vaadin-radius-l)")
                .set("border", "1px solid color-mix(in srgb, var(--vaadin-text-color) 20%, transparent)");
        return card;
    }
}
