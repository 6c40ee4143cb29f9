/*
 * Registers the account users screen at "accountusers", with an optional detail UUID and an
 * optional action segment limited to "edit" (for example "accountusers/{uuid}/edit"). It is open
 * to the ADMIN and SYSTEM_ADMIN roles and requires a valid licence. Its only work is to build an
 * AccountUsersLayout from the injected services and install it.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.accountusers;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.config.FeatureConfig;
import be.tallenex.vaadincommon.core.license.RequiresValidLicense;
import be.tallenex.vaadincommon.core.security.LoginAttemptService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.MenuGroup;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.View;

import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

@Menu(
        order = 1,
        icon = "line-awesome/svg/users-solid.svg"
)
@MenuGroup(
    value = "gebruikersbeheer",
    order = 10
)
@Route(value = AccountUsersView.USERS_ROUTE_TEMPLATE + "/:detailObjectUUID?/:action?(edit)")
@RolesAllowed({"ADMIN", "SYSTEM_ADMIN"})
@RequiresValidLicense(accountLicenceSufficesForAdmin = true)
public class AccountUsersView
    extends
    View<AccountUsersLayout>
    implements WithDynamicTitle
{
    // Shared by the route annotation and the ViewRoute given to the layout, so both always use the
    // same path.
    public static final String USERS_ROUTE_TEMPLATE = "accountusers";

    public AccountUsersView(
            UserService userService,
            FeatureConfig featureConfig,
            LoginAttemptService loginAttemptService,
            AccountUserEditorView editorView)
    {
        setLayout(new AccountUsersLayout(new ViewRoute(USERS_ROUTE_TEMPLATE), userService, featureConfig, loginAttemptService, editorView));
    }
}
