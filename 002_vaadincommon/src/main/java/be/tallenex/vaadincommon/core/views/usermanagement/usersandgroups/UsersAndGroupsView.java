/*
 * Defines the routed administration screen that gathers user, group and role management into tabs.
 * The constructor receives every service the three tabs need and passes the view key to the
 * TabsView base. It then builds one tab component per area and gives them to initTabComponents in
 * the order users, groups, roles. Each tab builds its own layout, so this class only routes
 * dependencies: LoginAttemptService and FeatureConfig go only to the users tab, the configuration
 * services and permission service only to the groups tab, and AccountRoleService to both the
 * groups and roles tabs.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.usersandgroups;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.config.FeatureConfig;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.dto.AccountRoleMapper;
import be.tallenex.vaadincommon.core.security.LicensePermissionProvider;
import be.tallenex.vaadincommon.core.security.LoginAttemptService;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.services.EffectivePermissionService;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.MenuGroup;
import be.tallenex.vaadincommon.core.views.crud.ViewConfig;
import be.tallenex.vaadincommon.core.views.tabs.TabsView;
import be.tallenex.vaadincommon.core.views.usermanagement.accountroles.AccountRoleEditorView;
import be.tallenex.vaadincommon.core.views.usermanagement.accountusers.AccountUserEditorView;

import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

/**
 * Only users with ADMIN or SYSTEM_ADMIN can enter. In the route template all three parameters are
 * optional and action accepts only the literal edit, so "usersandgroups", "usersandgroups/users"
 * and "usersandgroups/users/<uuid>/edit" all resolve to this view.
 */
@Menu(order = 1, icon = "line-awesome/svg/users-solid.svg")
@MenuGroup(value = "gebruikersbeheer", order = 10)
@Route("usersandgroups/:tab?/:detailObjectUUID?/:action?(edit)")
@RolesAllowed({"ADMIN", "SYSTEM_ADMIN"})
public class UsersAndGroupsView extends TabsView implements WithDynamicTitle, BeforeEnterObserver {

    // These tab ids equal the ids the tab classes pass to their base constructors, but those
    // classes use their own literals rather than these constants.
    public static final String TAB_USERS = "users";
    public static final String TAB_GROUPS = "groups";
    public static final String TAB_ROLES = "roles";

    public static final String USERS_AND_GROUPS_ROUTE_TEMPLATE = "usersandgroups";
    public static final String USERS_ROUTE_TEMPLATE = "usersandgroups/users";
    public static final String GROUPS_ROUTE_TEMPLATE = "usersandgroups/groups";
    public static final String ROLES_ROUTE_TEMPLATE = "usersandgroups/roles";
    
    public UsersAndGroupsView(
            UserService userService,
            UserGroupService userGroupService,
            FeatureConfig featureConfig,
            AccountUserEditorView accountUserEditorView,
            AccountRoleService accountRoleService,
            AccountRoleMapper accountRoleMapper,
            AccountRoleEditorView accountRoleEditorView,
            ConfigurationService configurationService,
            ConfigurationEventBus configurationEventBus,
            LicensePermissionProvider licensePermissionProvider,
            LoginAttemptService loginAttemptService,
            EffectivePermissionService permissionService
    ) {
        super(ViewConfig.viewConfig("usersandgroups"));

        // UserService is handed to both the users tab and the groups tab, where GroupsTabView
        // receives it as userBaseService.
        initTabComponents(
                new UsersTabView(userService, featureConfig, loginAttemptService, accountUserEditorView),
                new GroupsTabView(userGroupService, userService, accountRoleService, configurationService, configurationEventBus, permissionService),
                new RolesTabView(accountRoleService, accountRoleMapper, accountRoleEditorView, licensePermissionProvider)
        );
    }
}
