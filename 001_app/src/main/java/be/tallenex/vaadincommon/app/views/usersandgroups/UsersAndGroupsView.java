/*
 * Defines the ADMIN-only users-and-groups screen, which hosts a users tab and a groups tab under
 * one route. The constructor gives the user service to both tabs and the group service only to the
 * groups tab.
 */
package be.tallenex.vaadincommon.app.views.usersandgroups;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.crud.ViewConfig;
import be.tallenex.vaadincommon.core.views.tabs.TabComponent;
import be.tallenex.vaadincommon.core.views.tabs.TabsView;

import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

/**
 * The route's optional parameters select the tab, a detail object by UUID and an action restricted
 * to "edit", as in usersandgroups/users/<uuid>/edit.
 */
@Menu(order = 1, icon = "line-awesome/svg/users-solid.svg")
@Route(value ="usersandgroups/:tab?/:detailObjectUUID?/:action?(edit)")
@RolesAllowed("ADMIN")
public class UsersAndGroupsView extends TabsView implements WithDynamicTitle, BeforeEnterObserver {
    /**
     * These ids equal the literal ids that UsersTabView and GroupsTabView pass to their base
     * class.
     */
    public static final String TAB_USERS = "users";
    public static final String TAB_GROUPS = "groups";
    public static final String USERS_AND_GROUPS_ROUTE_TEMPLATE = "usersandgroups";
    public static final String USERS_ROUTE_TEMPLATE = "usersandgroups/users";
    public static final String GROUPS_ROUTE_TEMPLATE = "usersandgroups/groups";

    public UsersAndGroupsView(final UserService userService, final UserGroupService userGroupService) {
        super(ViewConfig.viewConfig("usersandgroups"));

        initTabComponents(new TabComponent[]{
                new UsersTabView(userService),
                new GroupsTabView(userGroupService, userService)
        });
    }
}
