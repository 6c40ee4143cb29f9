/*
 * Builds the users tab with id "users", a translated caption and a user icon, then attaches an
 * AccountUsersLayout created from the users route and the four services given. It is the only one
 * of the three tabs that extends TabComponentWithDetails rather than TabComponent.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.usersandgroups;

import be.tallenex.vaadincommon.core.config.FeatureConfig;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.LoginAttemptService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.tabs.TabComponentWithDetails;
import be.tallenex.vaadincommon.core.views.usermanagement.accountusers.AccountUserEditorView;
import be.tallenex.vaadincommon.core.views.usermanagement.accountusers.AccountUsersLayout;

import com.vaadin.flow.component.icon.SvgIcon;

public class UsersTabView extends TabComponentWithDetails<AccountUsersLayout> {
    public UsersTabView(UserService userService, FeatureConfig featureConfig, LoginAttemptService loginAttemptService, AccountUserEditorView accountUserEditorView) {
        super(
                "users",
                Translations.translate("usersandgroups.usersTab"),
                new SvgIcon("line-awesome/svg/user-solid.svg")
        );
        // The route string repeats USERS_ROUTE_TEMPLATE by value.
        setLayout(new AccountUsersLayout(new ViewRoute("usersandgroups/users"), userService, featureConfig, loginAttemptService, accountUserEditorView));
    }
}
