/*
 * Builds the groups tab of the users-and-groups screen. It is a tab with id "groups", a translated
 * label and a users icon, and its content is a GroupsLayout backed by both the group and the user
 * service.
 */
package be.tallenex.vaadincommon.app.views.usersandgroups;

import be.tallenex.vaadincommon.app.views.groups.GroupsLayout;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.tabs.TabComponent;

import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.i18n.I18NProvider;

public class GroupsTabView extends TabComponent<GroupsLayout> {
    public GroupsTabView(final UserGroupService userGroupService, final UserService userBaseService) {
        super("groups", I18NProvider.translate("usersandgroups.groupsTab"), new SvgIcon("line-awesome/svg/users-solid.svg"));

        // The groups route template places the layout's routes under the parent view's groups
        // path.
        setLayout(new GroupsLayout(new ViewRoute(UsersAndGroupsView.GROUPS_ROUTE_TEMPLATE), userGroupService, userBaseService));
    }
}
