/*
 * Shows and manages the users of one account, picked from the URL, inside the account-management
 * side navigation. The route is "accounts/manage/:accountUuid/users" followed by an optional
 * detail UUID and an optional "edit" action. The constructor registers accountUuid as a view
 * parameter and wraps a UsersLayout built from the same view route. On each navigation,
 * beforeEnter turns that parameter into an Account and binds it into the layout's model, or sends
 * the user to the not-found error view.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.accounts;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.security.SystemAccountRequired;
import be.tallenex.vaadincommon.core.services.AccountService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.views.crud.View;
import be.tallenex.vaadincommon.core.views.crud.ViewConfig;
import be.tallenex.vaadincommon.core.views.usermanagement.users.UsersLayout;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.NotFoundException;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import jakarta.annotation.security.RolesAllowed;

/**
 * View for managing users within a specific account. Uses a UsersLayout whose model is bound to
 * the account taken from the URL.
 */
@Route(
    value = AccountUsersView.ROUTE_TEMPLATE + "/:detailObjectUUID?/:action?(edit)",
    layout = AccountManagementLayout.class)
@PageTitle("Account Users")
@RolesAllowed("SYSTEM_ADMIN")
@SystemAccountRequired
public class AccountUsersView extends View<UsersLayout> implements HasUrlParameter<String>, BeforeEnterObserver {

  private final AccountService accountService;

  public static final String PARAM_ACCOUNT_UUID = "accountUuid";

  public static final String ROUTE_TEMPLATE = "accounts/manage/:accountUuid/users";

  public AccountUsersView(AccountService accountService, UserService userService) {
    // Declaring accountUuid as a parameter of the template lets
    // getViewRoute().getParameter(PARAM_ACCOUNT_UUID) return the UUID segment in beforeEnter.
    super(ViewConfig.viewConfig(AccountUsersView.ROUTE_TEMPLATE).withParameters(PARAM_ACCOUNT_UUID));
    this.accountService = accountService;

    setLayout(
        new UsersLayout(getViewRoute(), userService)
    );
  }

  @Override
  public void beforeEnter(BeforeEnterEvent event) {
    super.beforeEnter(event);
    String accountUuidFromUrl = getViewRoute().getParameter(PARAM_ACCOUNT_UUID);
    // An unknown or missing UUID reroutes to the not-found error view.
    Account account = accountService.getByUuid(accountUuidFromUrl).orElse(null);
    if (account == null) {
      event.rerouteToError(NotFoundException.class);
      return;
    }
    // The account reaches the UsersLayout only through its model, and this happens only after the
    // lookup succeeds.
    getLayout().getModel().setAccount(account);
  }
}
