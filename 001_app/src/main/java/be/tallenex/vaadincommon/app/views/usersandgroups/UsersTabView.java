/*
 * Builds the users tab: a tab with id "users", a translated label and a user icon. Its content is
 * a UsersLayout backed by the user service and routed under usersandgroups/users, and unlike the
 * groups tab it extends the details-capable tab base.
 */
package be.tallenex.vaadincommon.app.views.usersandgroups;

import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.tabs.TabComponentWithDetails;
import be.tallenex.vaadincommon.core.views.usermanagement.users.UsersLayout;

import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.i18n.I18NProvider;

public class UsersTabView extends TabComponentWithDetails<UsersLayout> {
    public UsersTabView(final UserService userService) {
        super("users", I18NProvider.translate("usersandgroups.usersTab"), new SvgIcon("line-awesome/svg/user-solid.svg"));
        setLayout(new UsersLayout(new ViewRoute(UsersAndGroupsView.USERS_ROUTE_TEMPLATE), userService));
    }
}
