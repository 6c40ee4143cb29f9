/*
 * Registers the system-admin accounts screen at "accounts", with an optional detail UUID and an
 * optional "edit" action, and as menu entry 9. The constructor wires one AccountEditorView from
 * the license, subscription, VAT and configuration services, then hands it with the account and
 * license services to an AccountsLayout that does all the listing and editing.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.accounts;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.config.FeatureConfig;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.data.LicenseDurationRepository;
import be.tallenex.vaadincommon.core.security.SystemAccountRequired;
import be.tallenex.vaadincommon.core.services.AccountService;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.vat.VatService;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.View;

import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

@RolesAllowed("SYSTEM_ADMIN")
@SystemAccountRequired
@Menu(order = 9, icon = "line-awesome/svg/users-cog-solid.svg")
@Route(AccountsView.ACCOUNTS_ROUTE_TEMPLATE + "/:detailObjectUUID?/:action?(edit)")
public class AccountsView extends View<AccountsLayout> implements WithDynamicTitle {
  /**
   * AccountsLayout also builds its ViewRoute from this same base. AccountManagementLayout forwards
   * here when it cannot resolve an account.
   */
  public final static String ACCOUNTS_ROUTE_TEMPLATE = "accounts";

  public AccountsView(AccountService accountService, LicenseService licenseService,
      SubscriptionConfigurationService subscriptionConfigurationService,
      LicenseDurationRepository licenseDurationRepository, VatService vatService, FeatureConfig featureConfig,
      ConfigurationService configurationService, ConfigurationEventBus configurationEventBus) {
    // A single editor instance is created for each view and shared by every account this layout
    // opens.
    var accountEditorView = new AccountEditorView(licenseService, subscriptionConfigurationService,
        licenseDurationRepository, vatService, featureConfig, configurationService, configurationEventBus);
    setLayout(
        new AccountsLayout(new ViewRoute(ACCOUNTS_ROUTE_TEMPLATE),
            accountService,
            licenseService,
            accountEditorView));
  }

}
