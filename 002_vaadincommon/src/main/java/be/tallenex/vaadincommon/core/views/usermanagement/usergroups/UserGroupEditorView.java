/*
 * Edits one user group: the name and account roles go through the binder, while members and
 * administrators are held in two multi-select boxes and read back as id sets by getMemberIds and
 * getAdminIds. initForAccount must run before setModel, because setModel selects members and
 * administrators only among the account users that initForAccount loads into accountUsers, which
 * starts empty. setModel fills these selections and the licence note before the base class reads
 * the bean, then matches the boxes' read-only state to the editor's. The effective-permissions
 * button and the configuration menu item appear only for a group that has an id, since both load
 * data by that id.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.usergroups;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationContext;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.dto.AccountUserListItem;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.services.EffectivePermissionService;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.configuration.ConfigurationDialog;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.util.NameOrder;
import be.tallenex.vaadincommon.core.views.usermanagement.accountusers.EffectivePermissionsDialog;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.checkbox.CheckboxGroupVariant;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.vaadin.lineawesome.LineAwesomeIcon;

import static be.tallenex.vaadincommon.core.session.SessionContext.sessionContext;

/**
 * Editor for a user group of one account: its name and account roles (bound to the group), its
 * members and administrators (held here and saved by the layout), a note when the group books the
 * seats of a licence, and, for a saved group, its effective permissions and its configuration.
 */
public class UserGroupEditorView extends EditorView<UserGroup> {

    private TextField nameField;
    private CheckboxGroup<AccountRole> accountRolesField;
    private MultiSelectComboBox<AccountUserListItem> membersField;
    private MultiSelectComboBox<AccountUserListItem> adminsField;
    private Span licenceNote;
    private Button effectivePermissionsButton;
    private final MenuItem configurationMenuItem;

    /**
     * Starts as an empty list, so itemsWithIds selects nothing until initForAccount has loaded the
     * account's users.
     */
    private List<AccountUserListItem> accountUsers = List.of();

    private final UserGroupService userGroupService;
    private final UserService userService;
    private final AccountRoleService accountRoleService;
    private final ConfigurationService configurationService;
    private final ConfigurationEventBus configurationEventBus;
    private final EffectivePermissionService permissionService;

    public UserGroupEditorView(UserGroupService userGroupService, UserService userService, AccountRoleService accountRoleService,
                               ConfigurationService configurationService, ConfigurationEventBus configurationEventBus,
                               EffectivePermissionService permissionService) {
        super(UserGroup.class, true);
        this.userGroupService = userGroupService;
        this.userService = userService;
        this.accountRoleService = accountRoleService;
        this.configurationService = configurationService;
        this.configurationEventBus = configurationEventBus;
        this.permissionService = permissionService;

        init();

        // Added to the editor's more menu once the rest of the editor is set up; clicking it opens
        // the configuration dialog for the current bean.
        configurationMenuItem = addMoreMenuItem(
                Translations.translate("config.menu.configuration"),
                LineAwesomeIcon.COG_SOLID.create(),
                event -> openConfigurationDialog());
        // Shown by setModel for a saved group only, because the configuration is stored by group id.
        configurationMenuItem.setVisible(false);
    }

    /**
     * Loads the account roles and members the form offers.
     */
    public void initForAccount(Account account) {
        // Roles are sorted by NameOrder, ignoring case and accents; for example "admin", "Beta"
        // and "Éditeur" are listed in that order.
        accountRolesField.setItems(accountRoleService.getAllAccountRoles(account).stream()
                .sorted(NameOrder.byName(AccountRole::getName))
                .toList());
        // Members and administrators are offered from the same list, and setModel selects items of
        // this list, so a reload of the account users is needed for new users to appear.
        accountUsers = userService.getAccountUsersAsListItems(account.getId());
        membersField.setItems(accountUsers);
        adminsField.setItems(accountUsers);
    }

    @Override
    protected Component createFormLayout() {
        nameField = new TextField(Translations.translate("groups-layout.field.name"));
        nameField.setRequiredIndicatorVisible(true);
        // An empty name fails validation with the required message, so such a group cannot be
        // written to the bean.
        getBinder().forField(nameField)
                .asRequired(Translations.translate("validation.required"))
                .bind(UserGroup::getName, UserGroup::setName);

        accountRolesField = new CheckboxGroup<>();
        accountRolesField.setLabel(Translations.translate("groups-layout.field.account-roles"));
        accountRolesField.setItemLabelGenerator(AccountRole::getName);
        accountRolesField.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);
        // The group keeps its own set; the chosen roles replace its content.
        getBinder().forField(accountRolesField)
                .bind(UserGroup::getAccountRoles, (group, roles) -> {
                    // Copying first keeps the chosen roles intact even if the field holds the very
                    // set the group returned, which clear would otherwise empty.
                    Set<AccountRole> chosen = new HashSet<>(roles);
                    group.getAccountRoles().clear();
                    group.getAccountRoles().addAll(chosen);
                });

        membersField = new MultiSelectComboBox<>(Translations.translate("groups-layout.field.members"));
        membersField.setItemLabelGenerator(AccountUserListItem::getCaption);
        membersField.setWidthFull();

        adminsField = new MultiSelectComboBox<>(Translations.translate("groups-layout.field.admins"));
        adminsField.setItemLabelGenerator(AccountUserListItem::getCaption);
        adminsField.setWidthFull();

        licenceNote = new Span();
        // Hidden until setModel finds a licence for the group.
        licenceNote.setVisible(false);

        effectivePermissionsButton = new Button(Translations.translate("account_user.effective-permissions"),
                LineAwesomeIcon.KEY_SOLID.create());
        effectivePermissionsButton.setVisible(false);
        // Reads the bean id at click time; the button is shown only for a group with an id, so a
        // new group never reaches this call.
        effectivePermissionsButton.addClickListener(event ->
                new EffectivePermissionsDialog(permissionService.forUserGroup(
                        getBean().getId(),
                        sessionContext().getAccountId()), true).open());

        FormLayout formLayout = new FormLayout();
        // A single column at every width, so the fields are stacked in the order added below.
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
        formLayout.add(nameField, licenceNote, membersField, adminsField, accountRolesField, effectivePermissionsButton);
        return formLayout;
    }

    /**
     * Fills the members and administrators of the group before the bound fields are read; a new
     * group starts without any.
     */
    @Override
    public void setModel(DetailModel<UserGroup> model) {
        // A null model or bean counts as a new group: no members, administrators or licence note.
        UserGroup group = model != null ? model.getBean() : null;
        boolean existingGroup = group != null && group.getId() != null;
        // Members come as list items and are reduced to ids, while administrators come as ids
        // directly; both are then matched against accountUsers.
        Set<Long> memberIds = existingGroup
                ? userGroupService.getMembersAsListItems(group).stream().map(AccountUserListItem::getId).collect(Collectors.toSet())
                : Set.of();
        Set<Long> adminIds = existingGroup ? userGroupService.getAdminIds(group) : Set.of();
        membersField.setValue(itemsWithIds(memberIds));
        adminsField.setValue(itemsWithIds(adminIds));
        // An empty Optional from the service gives null, which hides the note and clears its text.
        String licence = existingGroup ? userGroupService.licenceNameOf(group).orElse(null) : null;
        licenceNote.setText(licence != null ? Translations.translate("groups-layout.licence-group", licence) : "");
        licenceNote.setVisible(licence != null);

        // Called after the unbound boxes and the note are filled, so they already show the new
        // group when the base class reads the bean into the bound fields.
        super.setModel(model);

        // The boxes are not bound to the binder, so their read-only state is copied from the
        // editor here, after the base class has set it.
        membersField.setReadOnly(isReadOnly());
        adminsField.setReadOnly(isReadOnly());
        effectivePermissionsButton.setVisible(existingGroup);
        configurationMenuItem.setVisible(existingGroup);
    }

    private Set<AccountUserListItem> itemsWithIds(Set<Long> ids) {
        // Ids with no matching account user are dropped; for example, ids {3, 9} with account
        // users 1, 3 and 5 select only user 3.
        return accountUsers.stream().filter(item -> ids.contains(item.getId())).collect(Collectors.toSet());
    }

    public Set<Long> getMemberIds() {
        // Builds a new set from the current selection, so an empty selection gives an empty set.
        return membersField.getValue().stream().map(AccountUserListItem::getId).collect(Collectors.toSet());
    }

    public Set<Long> getAdminIds() {
        return adminsField.getValue().stream().map(AccountUserListItem::getId).collect(Collectors.toSet());
    }

    private void openConfigurationDialog() {
        UserGroup group = getBean();
        // An unsaved group has no id to load a configuration context for.
        if (group == null || group.getId() == null) {
            return;
        }
        // The context is loaded for the group id within the session's account, and its entities
        // and account are passed on to the dialog together with the current user's roles.
        ConfigurationContext context = configurationService.loadUserGroupContext(group.getId(), sessionContext().getAccountId());
        new ConfigurationDialog(
                configurationService, configurationEventBus, "ACCOUNT_USER_GROUP",
                context.entities(), context.contextAccount(), currentUserRoles()).open();
    }

    /**
     * The ROLE_ authorities of the current user without their prefix, e.g. "ROLE_ADMIN" becomes
     * "ADMIN"; empty without authentication.
     */
    private static List<String> currentUserRoles() {
        // Read from the security context of the current thread at the time of the click.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) {
            return List.of();
        }
        // Authorities that are null or lack the prefix are skipped, so a user with only such
        // authorities gives an empty list.
        return auth.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .filter(a -> a != null && a.startsWith("ROLE_"))
                .map(a -> a.substring("ROLE_".length()))
                .toList();
    }
}
