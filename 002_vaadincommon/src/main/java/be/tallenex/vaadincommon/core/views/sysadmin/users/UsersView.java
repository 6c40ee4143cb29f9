package be.tallenex.vaadincommon.core.views.sysadmin.users;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.config.FeatureConfig;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.security.SystemAccountRequired;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.MenuGroup;
import be.tallenex.vaadincommon.core.views.crud.View;

import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import static be.tallenex.vaadincommon.core.views.crud.ViewConfig.viewConfig;

/**
 * The route lies in the system-admin section ("sysadmin/users"), apart from the account users'
 * "users" route. It has an optional user UUID segment, and the second optional segment accepts only
 * "edit". Access requires the SYSTEM_ADMIN role.
 */
@Menu(order = 10, icon = "line-awesome/svg/users-solid.svg")
@MenuGroup(value = "gebruikersbeheer", order = 10)
@Route(UsersView.USERS_ROUTE_TEMPLATE + "/:detailObjectUUID?/:action?(edit)")
@RolesAllowed("SYSTEM_ADMIN")
@SystemAccountRequired
public class UsersView extends View<UsersLayout> implements WithDynamicTitle {
    public static final String USERS_ROUTE_TEMPLATE = "sysadmin/users";

    public UsersView(final UserService userService,
                     FeatureConfig featureConfig,
                     UserManagementService userManagementService,
                     MfaService mfaService,
                     AuthenticatedUser authenticatedUser) {
        super(viewConfig(USERS_ROUTE_TEMPLATE));
        // The layout takes its route template from the view so that detail navigation builds URLs
        // under "sysadmin/users".
        setLayout(new UsersLayout(getViewRoute(),
                userService,
                featureConfig,
                userManagementService,
                mfaService,
                authenticatedUser));
    }
}
