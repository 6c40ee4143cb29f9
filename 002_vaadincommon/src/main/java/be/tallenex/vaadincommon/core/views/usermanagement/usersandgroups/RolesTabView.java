/*
 * Builds the roles tab. The super call sets the tab id "roles", the translated caption and a
 * shield icon. The constructor then attaches an AccountRolesLayout built from the roles route and
 * the four collaborators it was given; the editor view is passed on as received, not created here.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.usersandgroups;

import be.tallenex.vaadincommon.core.dto.AccountRoleMapper;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.LicensePermissionProvider;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.tabs.TabComponent;
import be.tallenex.vaadincommon.core.views.usermanagement.accountroles.AccountRoleEditorView;
import be.tallenex.vaadincommon.core.views.usermanagement.accountroles.AccountRolesLayout;

import com.vaadin.flow.component.icon.SvgIcon;

public class RolesTabView extends TabComponent<AccountRolesLayout> {
    public RolesTabView(
            AccountRoleService accountRoleService,
            AccountRoleMapper accountRoleMapper,
            AccountRoleEditorView accountRoleEditorView,
            LicensePermissionProvider licensePermissionProvider
    ) {
        super(
                "roles",
                Translations.translate("usersandgroups.rolesTab"),
                new SvgIcon("line-awesome/svg/user-shield-solid.svg")
        );
        // The id and this route string match TAB_ROLES and ROLES_ROUTE_TEMPLATE in
        // UsersAndGroupsView only by value; no code links them.
        setLayout(new AccountRolesLayout(
                new ViewRoute("usersandgroups/roles"),
                accountRoleService,
                accountRoleMapper,
                accountRoleEditorView,
                licensePermissionProvider
        ));
    }
}
