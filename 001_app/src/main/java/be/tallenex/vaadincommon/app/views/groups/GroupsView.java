/*
 * Exposes the groups administration page at the "groups" route to ADMIN users with a valid
 * license. Its GroupsLayout is built with a ViewRoute made from the same template constant.
 */
package be.tallenex.vaadincommon.app.views.groups;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.license.RequiresValidLicense;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.View;

import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

/**
 * The route accepts "groups", "groups/<uuid>" and "groups/<uuid>/edit". The action parameter is
 * optional and matches only "edit".
 */
@Menu(order = 1, icon = "line-awesome/svg/users-solid.svg")
@Route(value = GroupsView.GROUPS_ROUTE_TEMPLATE + "/:detailObjectUUID?/:action?(edit)")
@RolesAllowed({"ADMIN"})
@RequiresValidLicense
public class GroupsView extends View<GroupsLayout> implements WithDynamicTitle {

    public static final String GROUPS_ROUTE_TEMPLATE = "groups";

    public GroupsView(UserGroupService userGroupService, UserService userBaseService) {
        setLayout(new GroupsLayout(new ViewRoute(GROUPS_ROUTE_TEMPLATE), userGroupService, userBaseService));
    }
}
