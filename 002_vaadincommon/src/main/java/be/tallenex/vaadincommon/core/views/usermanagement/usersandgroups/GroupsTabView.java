/*
 * Builds the groups tab of the users-and-groups screen. The super call fixes the tab id, its
 * translated caption and an icon. The constructor then hands a new UserGroupsLayout every service
 * it received, together with the route the layout works under.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.usersandgroups;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.services.EffectivePermissionService;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.tabs.TabComponent;
import be.tallenex.vaadincommon.core.views.usermanagement.usergroups.UserGroupsLayout;

import com.vaadin.flow.component.icon.SvgIcon;

public class GroupsTabView extends TabComponent<UserGroupsLayout> {
    public GroupsTabView(final UserGroupService userGroupService, final UserService userBaseService, AccountRoleService accountRoleService, ConfigurationService configurationService, ConfigurationEventBus configurationEventBus, EffectivePermissionService permissionService) {
        super(
                "groups",
                Translations.translate("usersandgroups.groupsTab"),
                new SvgIcon("line-awesome/svg/users-solid.svg")
        );
        // The route string and the tab id "groups" repeat UsersAndGroupsView.GROUPS_ROUTE_TEMPLATE
        // and TAB_GROUPS as literals, not through the constants, so renaming a constant does not
        // change them here.
        setLayout(new UserGroupsLayout(new ViewRoute("usersandgroups/groups"), userGroupService, userBaseService, accountRoleService, configurationService, configurationEventBus, permissionService));
    }
}
