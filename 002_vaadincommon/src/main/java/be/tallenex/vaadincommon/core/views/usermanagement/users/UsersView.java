/*
 * Registers the admin-only users page in the menu and routes it to UsersLayout. The route accepts
 * an optional user UUID and an optional action that may only be "edit". The same users base path
 * is given to the layout as its ViewRoute.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.users;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.license.RequiresValidLicense;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.View;

import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

/**
 * The page is shown first in the menu with the given icon, and RolesAllowed limits access to the
 * ADMIN role.
 */
@Menu(order = 1, icon = "line-awesome/svg/users-solid.svg")
@Route(value = UsersView.USERS_ROUTE_TEMPLATE + "/:detailObjectUUID?/:action?(edit)")
@RolesAllowed("ADMIN")
@RequiresValidLicense
public class UsersView extends View<UsersLayout> implements WithDynamicTitle {

    public static final String USERS_ROUTE_TEMPLATE = "users";

    public UsersView(UserService userService) {
        super();
        setLayout(new UsersLayout(new ViewRoute(USERS_ROUTE_TEMPLATE), userService));
    }



}
