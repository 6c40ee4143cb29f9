/*
 * Builds a system-admin screen where three pickers (account, user, account-user) choose a context
 * and a tab sheet shows one configuration panel per scope for that context. Every picker change
 * and every tab switch ends in rebuildSelectedTab, which rebuilds only the selected tab's content,
 * either as a ScopeConfigurationPanel or as a hint asking for the missing pick. Changing the
 * account first reloads the account-user picker's items and then rebuilds. A tab that is not
 * selected keeps its last content until it is selected again, which triggers a fresh rebuild.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.configuration;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationContext;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.SystemAccountRequired;
import be.tallenex.vaadincommon.core.services.AccountService;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.ui.components.configuration.ScopeConfigurationPanel;
import be.tallenex.vaadincommon.core.views.MenuGroup;

import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Multi-scope configuration editor: inspect and edit configuration values at any scope in the system
 * (application, user, account, account-user) from a single screen.
 *
 * <p>The user first picks a context (account + user + account-user). Each tab then shows the
 * configuration panel for its scope, using the picked context.
 */
@Menu(order = 11, icon = "line-awesome/svg/cog-solid.svg")
@MenuGroup(value = "systeem", order = 15)
@Route(MultiScopeConfigurationView.ROUTE)
@PageTitle("Configuration")
@RolesAllowed("SYSTEM_ADMIN")
@SystemAccountRequired
public class MultiScopeConfigurationView extends Composite<VerticalLayout> {

    public static final String ROUTE = "sysadmin/configuration";

    private final ConfigurationService configurationService;
    private final ConfigurationEventBus eventBus;
    private final AccountService accountService;
    private final UserService userService;

    /**
     * The account picker's value serves two purposes: it becomes the context account passed to the
     * USER and ACCOUNT panels, and it decides which memberships the account-user picker offers.
     */
    private final ComboBox<Account> accountPicker = new ComboBox<>();
    private final ComboBox<User> userPicker = new ComboBox<>();
    private final ComboBox<AccountUser> accountUserPicker = new ComboBox<>();
    private final TabSheet tabSheet = new TabSheet();

    // One tab per scope ; content is rebuilt when the context changes.
    private final Tab applicationTab;
    /**
     * Tabs are compared by identity in rebuildSelectedTab to decide which scope to build.
     */
    private final Tab userTab;
    private final Tab accountTab;
    private final Tab accountUserTab;
    /**
     * These containers are created during field initialisation, before the constructor body runs,
     * so they already exist when the tabs are added to the sheet.
     */
    private final VerticalLayout applicationContent = wrapper();
    private final VerticalLayout userContent = wrapper();
    private final VerticalLayout accountContent = wrapper();
    private final VerticalLayout accountUserContent = wrapper();

    public MultiScopeConfigurationView(ConfigurationService configurationService,
                                       ConfigurationEventBus eventBus,
                                       AccountService accountService,
                                       UserService userService) {
        this.configurationService = configurationService;
        this.eventBus = eventBus;
        this.accountService = accountService;
        this.userService = userService;

        VerticalLayout layout = getContent();
        layout.setSizeFull();
        layout.setPadding(true);
        layout.setSpacing(true);

        H3 title = new H3(Translations.translate("config.multi-scope.title"));
        layout.add(title);

        // The context row is built before the tab fields are assigned; this works because its
        // listeners call rebuildSelectedTab only on later value changes, not while the row is
        // being built.
        layout.add(buildContextRow());

        applicationTab = new Tab(Translations.translate("config.scope.APPLICATION"));
        userTab = new Tab(Translations.translate("config.scope.USER"));
        accountTab = new Tab(Translations.translate("config.scope.ACCOUNT"));
        accountUserTab = new Tab(Translations.translate("config.scope.ACCOUNT_USER"));
        tabSheet.add(applicationTab, applicationContent);
        tabSheet.add(userTab, userContent);
        tabSheet.add(accountTab, accountContent);
        tabSheet.add(accountUserTab, accountUserContent);
        tabSheet.setSizeFull();
        // The listener is registered after all four tabs are added, so it reacts only to later
        // user-driven tab switches.
        tabSheet.addSelectedChangeListener(event -> rebuildSelectedTab());
        layout.add(tabSheet);
        // Lets the tab sheet take all vertical space left under the title and the context row.
        layout.expand(tabSheet);

        // Fills the initially selected tab, since the selection listener was not yet attached when
        // the tabs were added.
        rebuildSelectedTab();
    }

    /**
     * Full-size container with no padding or spacing, so the panel or hint placed in it fills the
     * tab area.
     */
    private static VerticalLayout wrapper() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setPadding(false);
        layout.setSpacing(false);
        return layout;
    }

    private HorizontalLayout buildContextRow() {
        accountPicker.setLabel(Translations.translate("config.multi-scope.account"));
        // The full account list is fetched only once, when the view is built.
        accountPicker.setItems(accountService.findAll());
        accountPicker.setItemLabelGenerator(Account::getName);
        accountPicker.setClearButtonVisible(true);
        // The account-user items are refreshed before the rebuild so the account-user picker
        // matches the newly chosen account.
        accountPicker.addValueChangeListener(event -> {
            refreshAccountUserPicker(event.getValue());
            rebuildSelectedTab();
        });

        userPicker.setLabel(Translations.translate("config.multi-scope.user"));
        userPicker.setItems(userService.findAll());
        // Labels look like "jdoe (John Doe)"; because this is string concatenation, a missing
        // first or last name appears as the text null.
        userPicker.setItemLabelGenerator((ItemLabelGenerator<User>) u -> u.getUsername() + " (" + u.getFirstName() + " " + u.getLastName() + ")");
        userPicker.setClearButtonVisible(true);
        userPicker.addValueChangeListener(event -> rebuildSelectedTab());

        accountUserPicker.setLabel(Translations.translate("config.multi-scope.account-user"));
        // Falls back to the membership id, e.g. "AccountUser 42", when no user is linked.
        accountUserPicker.setItemLabelGenerator((ItemLabelGenerator<AccountUser>) au -> au.getUser() != null
                ? au.getUser().getUsername()
                : "AccountUser " + au.getId());
        accountUserPicker.setClearButtonVisible(true);
        accountUserPicker.addValueChangeListener(event -> rebuildSelectedTab());

        HorizontalLayout row = new HorizontalLayout(accountPicker, userPicker, accountUserPicker);
        row.setWidthFull();
        row.setSpacing(true);
        return row;
    }

    private void refreshAccountUserPicker(Account account) {
        // With no account, the picker is emptied and its value cleared; if it held a value,
        // clearing fires its own value-change listener, which triggers another rebuild.
        if (account == null) {
            accountUserPicker.setItems(List.of());
            accountUserPicker.clear();
            return;
        }
        // Load all memberships of the selected account as a single page.
        List<AccountUser> members = userService
                .getAccountUsers(account.getId(), null, PageRequest.of(0, Integer.MAX_VALUE))
                .getContent();
        // Only items are replaced here; the current value is left to the combo box.
        accountUserPicker.setItems(members);
    }

    /**
     * Reads the selected tab and either builds that scope's panel or shows a hint when the picker
     * it depends on is empty. The APPLICATION scope needs no pick, USER needs a user, ACCOUNT
     * needs an account, and ACCOUNT_USER needs a membership.
     */
    private void rebuildSelectedTab() {
        Tab selected = tabSheet.getSelectedTab();
        // Guards against a sheet that has no selection.
        if (selected == null) return;

        if (selected == applicationTab) {
            // Application scope is global, so no entities, no alternates and no context account
            // are passed.
            fillContent(applicationContent, "APPLICATION", Map.of(), Map.of(), null);
        } else if (selected == userTab) {
            User user = userPicker.getValue();
            if (user == null) {
                fillHint(userContent, Translations.translate("config.multi-scope.pick-user"));
                return;
            }
            Map<String, AbstractEntity> entities = new HashMap<>();
            entities.put("USER", user);
            // The user panel still receives the account picker's value, which may be null, as its
            // context account.
            fillContent(userContent, "USER", entities, Map.of(), accountPicker.getValue());
        } else if (selected == accountTab) {
            Account account = accountPicker.getValue();
            if (account == null) {
                fillHint(accountContent, Translations.translate("config.multi-scope.pick-account"));
                return;
            }
            Map<String, AbstractEntity> entities = new HashMap<>();
            entities.put("ACCOUNT", account);
            // The account is both the scoped entity and the context account.
            fillContent(accountContent, "ACCOUNT", entities, Map.of(), account);
        } else if (selected == accountUserTab) {
            AccountUser accountUser = accountUserPicker.getValue();
            if (accountUser == null) {
                fillHint(accountUserContent, Translations.translate("config.multi-scope.pick-account-user"));
                return;
            }
            // For an account-user, the service assembles the entities, the alternate entities per
            // scope and the context account from the membership id; the account and user pickers
            // are not consulted.
            ConfigurationContext context = configurationService.loadAccountUserContext(accountUser.getId());
            fillContent(accountUserContent, "ACCOUNT_USER",
                    context.entities(),
                    context.alternateEntitiesPerScope(),
                    context.contextAccount());
        }
    }

    /**
     * Discards whatever the container held and places a newly built panel in it. The caller's
     * roles are read at each build, so a rebuild picks up the current authentication.
     */
    private void fillContent(VerticalLayout container, String scope,
                             Map<String, AbstractEntity> entities,
                             Map<String, List<AbstractEntity>> alternateEntitiesPerScope,
                             Account contextAccount) {
        container.removeAll();
        ScopeConfigurationPanel panel = new ScopeConfigurationPanel(
                configurationService, eventBus, scope, entities, alternateEntitiesPerScope,
                contextAccount, currentUserRoles());
        container.add(panel.asComponent());
        // Makes the panel fill the container's remaining height.
        container.expand(panel.asComponent());
    }

    /**
     * Replaces the tab content with a padded text message asking the admin to make a pick.
     */
    private void fillHint(VerticalLayout container, String message) {
        container.removeAll();
        Span hint = new Span(message);
        hint.getStyle().set("padding", "1rem");
        container.add(hint);
    }

    /**
     * Derives role names from the current Spring Security authentication by keeping only
     * authorities that start with "ROLE_" and removing that prefix. For example, ROLE_SYSTEM_ADMIN
     * and SCOPE_read give ["SYSTEM_ADMIN"]. With no authentication the list is empty, and null
     * authority strings are skipped.
     */
    private static List<String> currentUserRoles() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) return List.of();
        return auth.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .filter(a -> a != null && a.startsWith("ROLE_"))
                .map(a -> a.substring("ROLE_".length()))
                .toList();
    }
}
