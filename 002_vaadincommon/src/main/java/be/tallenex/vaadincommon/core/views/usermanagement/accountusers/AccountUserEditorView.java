/*
 * Builds the Vaadin form for editing one user's membership of an account, bound to
 * AccountUserEditDTO mostly through PropertyId field names and partly through a hand-made binding
 * for the language combo box. createFormLayout creates every field and button. initForAccount
 * fills the account-specific role and group choices, and it dereferences accountRolesField and
 * groupsField, so createFormLayout must have run before it. setModel shows or hides the controls
 * that need a saved user, meaning a bean with an id. The configuration, password and
 * effective-roles/permissions actions read the bean's id when they are clicked, not when they are
 * built.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.accountusers;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationContext;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.dto.AccountRoleMapper;
import be.tallenex.vaadincommon.core.dto.AccountRoleOverviewDTO;
import be.tallenex.vaadincommon.core.dto.AccountUserEditDTO;
import be.tallenex.vaadincommon.core.dto.UserGroupOverviewDTO;
import be.tallenex.vaadincommon.core.i18n.LocaleProvider;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.services.EffectivePermissionService;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.MessageDialog;
import be.tallenex.vaadincommon.core.ui.components.configuration.ConfigurationDialog;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.dialogs.SetPasswordDialog;
import be.tallenex.vaadincommon.core.util.NameOrder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.checkbox.CheckboxGroupVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * UI-scoped Spring bean, so each browser UI gets its own instance, and the field and button state
 * below is never shared between UIs.
 */
@SpringComponent
@UIScope
public class AccountUserEditorView extends EditorView<AccountUserEditDTO> {

    /**
     * Each PropertyId value must match a property name on AccountUserEditDTO; renaming either side
     * breaks the name-based binding for that field.
     */
    @PropertyId("firstName")
    private TextField firstNameField;

    @PropertyId("lastName")
    private TextField lastNameField;

    @PropertyId("email")
    private EmailField emailField;

    @PropertyId("phone")
    private TextField phoneField;

    @PropertyId("addressLine1")
    private TextField addressLine1Field;

    @PropertyId("addressLine2")
    private TextField addressLine2Field;

    @PropertyId("addressLine3")
    private TextField addressLine3Field;

    @PropertyId("addressLine4")
    private TextField addressLine4Field;

    @PropertyId("zipcode")
    private TextField zipcodeField;

    @PropertyId("city")
    private TextField cityField;

    @PropertyId("province")
    private TextField provinceField;

    @PropertyId("country")
    private TextField countryField;

    @PropertyId("birthDate")
    private DatePicker birthDateField;

    /**
     * Has no PropertyId because createFormLayout binds it by hand with a converter that normalises
     * the stored language code.
     */
    private ComboBox<String> languageField;

    @PropertyId("username")
    private TextField usernameField;

    @PropertyId("active")
    private Checkbox activeField;

    /**
     * Offers only the two fixed Role values USER and ADMIN, which are set in createFormLayout.
     */
    @PropertyId("roles")
    private CheckboxGroup<Role> rolesField;

    /**
     * Starts with no items; initForAccount supplies the selected account's roles.
     */
    @PropertyId("accountRoles")
    private CheckboxGroup<AccountRoleOverviewDTO> accountRolesField;

    /**
     * Hidden until initForAccount finds at least one group for the account.
     */
    @PropertyId("groups")
    private CheckboxGroup<UserGroupOverviewDTO> groupsField;

    /**
     * Stays null when the session user is neither system nor account admin, which is why setModel
     * null-checks it.
     */
    private Button changePasswordButton;
    private Button effectiveRolesButton;
    private Button effectivePermissionsButton;

    /**
     * Created in the constructor and hidden until setModel sees a saved user.
     */
    private MenuItem configurationMenuItem;

    private final UserService userService;
    private final UserManagementService userManagementService;
    private final AccountRoleService accountRoleService;
    private final AccountRoleMapper accountRoleMapper;
    private final UserGroupService userGroupService;
    private final ConfigurationService configurationService;
    private final ConfigurationEventBus configurationEventBus;
    private final EffectivePermissionService effectivePermissionService;

    @Autowired
    public AccountUserEditorView(UserService userService, UserManagementService userManagementService,
                                 AccountRoleService accountRoleService, AccountRoleMapper accountRoleMapper,
                                 UserGroupService userGroupService,
                                 ConfigurationService configurationService,
                                 ConfigurationEventBus configurationEventBus,
                                 EffectivePermissionService effectivePermissionService) {
        // Passes the DTO class to EditorView, which the base editor uses for its binder.
        super(AccountUserEditDTO.class);
        this.effectivePermissionService = effectivePermissionService;
        this.userService = userService;
        this.userManagementService = userManagementService;
        this.accountRoleService = accountRoleService;
        this.accountRoleMapper = accountRoleMapper;
        this.userGroupService = userGroupService;
        this.configurationService = configurationService;
        this.configurationEventBus = configurationEventBus;
        // Adds a "configuration" entry to the editor's more menu. It starts hidden because a new,
        // unsaved user has no id to load configuration for.
        configurationMenuItem = addMoreMenuItem(
                Translations.translate("config.menu.configuration"),
                LineAwesomeIcon.COG_SOLID.create(),
                event -> openConfigurationDialog());
        configurationMenuItem.setVisible(false);
    }

    private void openConfigurationDialog() {
        // Returns without any message when no bean is loaded or the user is unsaved, because the
        // configuration context is looked up by id.
        AccountUserEditDTO dto = getBean();
        if (dto == null || dto.getId() == null) {
            return;
        }
        ConfigurationContext context = configurationService.loadAccountUserContext(dto.getId());
        // Opens the dialog in the "ACCOUNT_USER" scope and passes the entities and per-scope
        // alternates from the loaded context, plus the current user's roles, to
        // ConfigurationDialog.
        ConfigurationDialog dialog = new ConfigurationDialog(
                configurationService, configurationEventBus, "ACCOUNT_USER",
                context.entities(), context.alternateEntitiesPerScope(),
                context.contextAccount(), currentUserRoles());
        dialog.open();
    }

    /**
     * Maps a stored language value to one of the available locale codes (ignoring case), falling back to the
     * stored value (uppercased) when no match exists.
     */
    static String matchLanguageCode(String storedValue, List<String> availableCodes) {
        if (storedValue == null) {
            return null;
        }
        // Example: stored "nl" with available ["EN","NL"] yields "NL", so the combo box selects
        // the existing item. Stored "de" finds no match and yields "DE". A null value stays null
        // and leaves the box empty.
        return availableCodes.stream()
                .filter(code -> code.equalsIgnoreCase(storedValue))
                .findFirst()
                .orElse(storedValue.toUpperCase(Locale.ROOT));
    }

    private static List<String> currentUserRoles() {
        // With no authentication in the security context, the method returns an empty list rather
        // than failing.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) {
            return List.of();
        }
        // Keeps only authorities with the ROLE_ prefix and strips that prefix. For example,
        // "ROLE_ADMIN" becomes "ADMIN", while an authority such as "SCOPE_read" is dropped, as is
        // a null one.
        return auth.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .filter(a -> a != null && a.startsWith("ROLE_"))
                .map(a -> a.substring("ROLE_".length()))
                .toList();
    }

    /**
     * Loads the account-specific roles and groups offered by the form.
     */
    public void initForAccount(Account account) {
        // Maps each account role to its overview DTO and sorts it by name. Calling this again for
        // another account replaces the previous items.
        List<AccountRoleOverviewDTO> available = accountRoleService.getAllAccountRoles(account).stream()
                .map(accountRoleMapper::toOverviewDTO)
                .sorted(NameOrder.byName(AccountRoleOverviewDTO::getName))
                .collect(Collectors.toList());
        accountRolesField.setItems(available);

        List<UserGroupOverviewDTO> groups = userGroupService.getGroupOverviewDTOs(account).stream()
                .sorted(NameOrder.byName(UserGroupOverviewDTO::getName))
                .toList();
        groupsField.setItems(groups);
        // Group choices are shown only when the account has groups, so an account without any
        // never shows an empty group box.
        groupsField.setVisible(!groups.isEmpty());
    }

    @Override
    protected Component createFormLayout() {
        // Builds fresh components on each call and assigns them to the fields, so earlier
        // references held elsewhere would point at components that are no longer in use.
        FormLayout formLayout = new FormLayout();
        firstNameField = new TextField(Translations.translate("user.field.first-name"));
        lastNameField = new TextField(Translations.translate("user.field.last-name"));
        usernameField = new TextField(Translations.translate("user.field.username"));

        emailField = new EmailField(Translations.translate("user.field.email"));
        // Shows only the required marker; this line adds no validator.
        emailField.setRequiredIndicatorVisible(true);

        phoneField = new TextField(Translations.translate("user.field.phone"));

        addressLine1Field = new TextField(Translations.translate("user.field.address.line1"));
        addressLine2Field = new TextField(Translations.translate("user.field.address.line2"));
        addressLine3Field = new TextField(Translations.translate("user.field.address.line3"));
        addressLine4Field = new TextField(Translations.translate("user.field.address.line4"));
        zipcodeField = new TextField(Translations.translate("user.field.address.zipcode"));
        cityField = new TextField(Translations.translate("user.field.address.city"));
        provinceField = new TextField(Translations.translate("user.field.address.province"));
        countryField = new TextField(Translations.translate("user.field.address.country"));
        birthDateField = new DatePicker(Translations.translate("user.field.birth-date"));

        languageField = new ComboBox<>(Translations.translate("user.field.language"));
        // Fetches LocaleProvider from the application context directly, because the constructor
        // does not inject it.
        List<Locale> locales = ApplicationContextProvider.getBean(LocaleProvider.class).getLocales();
        // Keys labels by upper-case language code. Two locales that share a language, such as
        // nl_BE and nl_NL, both map to "NL", and the merge function keeps the first locale's
        // display name.
        Map<String, String> languageLabels = locales.stream()
                .collect(Collectors.toMap(
                        locale -> locale.getLanguage().toUpperCase(Locale.ROOT),
                        locale -> locale.getDisplayName(locale),
                        (existing, duplicate) -> existing
                ));
        // The same codes with duplicates removed, in the locale list's order; these are the combo
        // box items and the candidates for matchLanguageCode.
        List<String> languageCodes = locales.stream()
                .map(locale -> locale.getLanguage().toUpperCase(Locale.ROOT))
                .distinct()
                .collect(Collectors.toList());
        languageField.setItems(languageCodes);
        languageField.setItemLabelGenerator(
                code -> languageLabels.getOrDefault(code, code));
        // The converter from field to bean passes the selected code through unchanged. The
        // converter from bean to field runs matchLanguageCode, so a stored lower-case "en" still
        // selects the "EN" item.
        getBinder().forField(languageField)
                .withConverter(
                        presentation -> presentation,
                        storedValue -> matchLanguageCode(storedValue, languageCodes))
                .bind(AccountUserEditDTO::getPreferredLanguage, AccountUserEditDTO::setPreferredLanguage);

        // The second argument is fallback text used by Translations.translate alongside the key.
        activeField = new Checkbox(Translations.translate("account_user.field.active", "Active"));
        activeField.setHelperText(Translations.translate("account_user.field.active.help",
                "Determines whether this user has access to this account"));

        rolesField = new CheckboxGroup<>();
        rolesField.setLabel(Translations.translate("account_user.roles"));
        // Sorts the roles by their translated labels, so their order can differ between UI
        // languages.
        rolesField.setItems(Stream.of(Role.USER, Role.ADMIN)
                .sorted(NameOrder.byName(role -> Translations.translate(role)))
                .toList());
        rolesField.setItemLabelGenerator(role -> Translations.translate(role));
        rolesField.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);

        accountRolesField = new CheckboxGroup<>();
        accountRolesField.setLabel(Translations.translate("account_user.account-roles"));
        accountRolesField.setItemLabelGenerator(AccountRoleOverviewDTO::getName);
        accountRolesField.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);

        groupsField = new CheckboxGroup<>();
        groupsField.setLabel(Translations.translate("account_user.groups"));
        groupsField.setItemLabelGenerator(UserGroupOverviewDTO::getName);
        groupsField.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);
        groupsField.setVisible(false); // initially hidden until we know if account has groups

        formLayout.add(firstNameField, lastNameField, usernameField, emailField, phoneField);
        var addressHeading = new H4(Translations.translate("user.field.address"));
        formLayout.add(addressHeading);
        // Spanning two columns places the address heading on its own row above the address fields.
        formLayout.setColspan(addressHeading, 2);
        formLayout.add(addressLine1Field, addressLine2Field, addressLine3Field, addressLine4Field, zipcodeField, cityField, provinceField, countryField, birthDateField, languageField);
        formLayout.add(activeField, rolesField, accountRolesField, groupsField);

        // Only system or account admins get a password button. For everyone else
        // changePasswordButton stays null.
        if (SessionContext.sessionContext().isSystemAdmin() || SessionContext.sessionContext().isAccountAdmin()) {
            changePasswordButton = SetPasswordDialog.createOpenButton(this::openChangePasswordDialog);
            formLayout.add(changePasswordButton);
        }

        var separator = new Hr();
        separator.getStyle().set("margin-top", "1rem");
        formLayout.add(separator);
        formLayout.setColspan(separator, 2);

        effectiveRolesButton = new Button(Translations.translate("account_user.effective-roles"),
                LineAwesomeIcon.SHIELD_ALT_SOLID.create());
        // Hidden until setModel confirms a saved user, because the click handler needs the bean's
        // id.
        effectiveRolesButton.setVisible(false);
        effectiveRolesButton.addClickListener(event ->
                new EffectiveRolesDialog(userService, getBean().getId()).open());

        effectivePermissionsButton = new Button(Translations.translate("account_user.effective-permissions"),
                LineAwesomeIcon.KEY_SOLID.create());
        effectivePermissionsButton.setVisible(false);
        effectivePermissionsButton.addClickListener(event ->
                new EffectivePermissionsDialog(effectivePermissionService.forAccountUser(
                        getBean().getId(),
                        SessionContext.sessionContext().getAccountId()), false).open());

        var effectiveButtons = new HorizontalLayout(effectiveRolesButton, effectivePermissionsButton);
        effectiveButtons.setWrap(true);
        formLayout.add(effectiveButtons);
        return formLayout;
    }

    private void openChangePasswordDialog() {
        // Reached only through the admin password button. It warns instead of opening the dialog
        // when the user is not saved yet, because the password call needs an id.
        if (getBean() == null || getBean().getId() == null) {
            MessageDialog.showWarning(
                    Translations.translate("account_user.change-password.error.title"),
                    Translations.translate("account_user.change-password.error.user-not-saved")
            );
            return;
        }
        // Captures the id before opening the dialog, so the callback targets this user even if a
        // different bean is loaded while the dialog is open.
        Long accountUserId = getBean().getId();
        new SetPasswordDialog(password ->
                userManagementService.setMemberPasswordByAccountAdmin(
                        accountUserId,
                        SessionContext.sessionContext().getAccountId(),
                        SessionContext.sessionContext().getUserId(),
                        password)
        ).open();
    }

    @Override
    public void setModel(DetailModel<AccountUserEditDTO> model) {
        // Calls the base first so that the bean is in place before visibility depends on it.
        super.setModel(model);
        // True only for a non-null model whose bean has an id. A null model, a null bean or a new
        // bean all hide the controls below.
        boolean existingUser = model != null && model.getBean() != null && model.getBean().getId() != null;
        // Each control is null-checked because setModel may run before createFormLayout has built
        // the fields, and the password button exists only for admins.
        if (activeField != null) {
            activeField.setVisible(existingUser);
        }
        if (changePasswordButton != null) {
            changePasswordButton.setVisible(existingUser);
        }
        if (effectiveRolesButton != null) {
            effectiveRolesButton.setVisible(existingUser);
        }
        if (effectivePermissionsButton != null) {
            effectivePermissionsButton.setVisible(existingUser);
        }
        if (configurationMenuItem != null) {
            // Keeps the configuration menu item in step with the other controls, since
            // openConfigurationDialog would otherwise do nothing for an unsaved user.
            configurationMenuItem.setVisible(existingUser);
        }
    }
}
