package be.tallenex.vaadincommon.core.views.sysadmin.accounts;

import be.tallenex.vaadincommon.core.ApplicationContext;
import be.tallenex.vaadincommon.core.CommonAppLayout;
import be.tallenex.vaadincommon.core.UIContext;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.services.AccountService;
import be.tallenex.vaadincommon.core.util.UiUtil;
import be.tallenex.vaadincommon.core.views.LayoutContent;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import jakarta.annotation.security.RolesAllowed;

import java.util.Optional;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Secondary layout for account management pages. Provides a sidenav for managing specific accounts
 * (users, settings, etc.)
 */
@RolesAllowed("SYSTEM_ADMIN")
public class AccountManagementLayout extends CommonAppLayout implements BeforeEnterObserver {

  private final AccountService accountService;
  private Account currentAccount;

  public AccountManagementLayout(
      AuthenticatedUser authenticatedUser,
      ApplicationContext applicationContext,
      UIContext uiContext,
      AccountService accountService,
      LayoutContent layoutContent) {
    super(uiContext, applicationContext, authenticatedUser, layoutContent);
    this.accountService = accountService;
    init();
  }

  /**
   * Build side navigation items for account management
   *
   * @param nav the navigation component to populate
   */
  @Override
  protected void buildSideNavigation(SideNav nav) {
    // Side navigation is built dynamically in beforeEnter when account is known
  }

  /**
   * Picks the account UUID from the path segment after "manage". A path with no UUID reuses the
   * account already loaded. An unknown UUID, or no account at all, forwards to the accounts
   * overview.
   */
  @Override
  public void beforeEnter(BeforeEnterEvent event) {
    // Extract account UUID from the location path
    String path = event.getLocation().getPath();
    // For example, "accounts/manage/abc/users" splits into ["accounts", "manage", "abc", "users"],
    // so the UUID is "abc" at index 2.
    String[] segments = path.split("/");

    String accountUuid = null;
    // Look for the UUID in the path - it should be right after "manage/"
    for (int i = 0; i < segments.length - 1; i++) {
      // The loop stops one short of the last segment, so a trailing "manage" with nothing after it
      // yields no UUID.
      if ("manage".equals(segments[i]) && i + 1 < segments.length) {
        accountUuid = segments[i + 1];
        break;
      }
    }

    // Load the account if we got a UUID or keep the current one
    if (accountUuid != null && !accountUuid.isEmpty() && !"users".equals(accountUuid)) {
      // "users" is excluded so that "accounts/manage/users" does not treat the literal segment as
      // a UUID. A UUID that is not found falls through to the forward, even when an earlier
      // account is still loaded.
      Optional<Account> acc = accountService.findByUuid(accountUuid);
      if (acc.isPresent()) {
        currentAccount = acc.get();
        buildLayout();
        return;
      }
    } else if (currentAccount != null) {
      // A path without a UUID keeps the previously loaded account, because the parent layout
      // instance can stay in place across child navigations.
      buildLayout();
      return;
    }

    // No usable account: go back to the accounts overview
    event.forwardTo(AccountsView.class);
    // Reached only on the forward path; the successful branches return before it.
    super.beforeEnter(event);
  }

  /**
   * Requires currentAccount to be non-null. Items are cleared first so that repeated navigations
   * do not stack duplicate entries.
   */
  private void buildLayout() {
    // Clear existing items
    nav.removeAll();

    // Back button at top
    Button backButton =
        new Button(Translations.translate("common.back", "Back"), VaadinIcon.ARROW_LEFT.create());
    backButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    backButton.addClickListener(e -> {});
    // The label is empty because the button carries the text. Navigation comes from the item's
    // "/accounts" path, not from the empty click listener.
    nav.addItem(new SideNavItem("", "/accounts", backButton));

    // Users section
    SideNavItem usersItem =
        new SideNavItem(
            UiUtil.getViewTitle("accountusersview"), // Account Users
            "accounts/manage/" + currentAccount.getUuid() + "/users",
            LineAwesomeIcon.USERS_SOLID.create());
    nav.addItem(usersItem);
    nav.addItem(createSpacer());
  }
}
