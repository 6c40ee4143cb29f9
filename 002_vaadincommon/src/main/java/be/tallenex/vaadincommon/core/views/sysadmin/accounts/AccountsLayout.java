/*
 * Provides the system-admin master-detail screen for accounts: a searchable grid of all accounts
 * on one side and an AccountEditorView on the other. The grid pages over accountService.findAll()
 * in memory and shows each account's license data from LicenseService. Three paths open the editor
 * with an account: the URL detail UUID (onBeforeEnter), the edit button in a row, and the split
 * view itself. Saving goes through saveAccount, which requires a non-blank name. Deleting always
 * fails. When the editor reports an added license, the grid is refreshed so the license columns
 * show the change.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.accounts;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.AccountService;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.ui.components.DeleteEvent;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.SaveEvent;
import be.tallenex.vaadincommon.core.ui.components.SaveException;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.spit.MasterDetailSplitView;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.LayoutWithDetail;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.BeforeEnterEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Acts as both the route-aware layout that holds the editor and the grid-and-editor callback
 * object for its own MasterDetailSplitView.
 */
public class AccountsLayout extends LayoutWithDetail<AccountEditorView, AccountsLayoutModel>
    implements GridAndEditorView<Account, Account, AccountEditorView> {

  private final AccountService accountService;
  private final LicenseService licenseService;
  private final AccountEditorView editor;
  private final MasterDetailSplitView<Account, Account, AccountEditorView> masterDetailView;

  public AccountsLayout(
      ViewRoute viewRouteTemplate,
      AccountService accountService,
      LicenseService licenseService,
      AccountEditorView editor) {
    super(editor);
    this.accountService = accountService;
    this.licenseService = licenseService;
    this.editor = editor;

    setSizeFull();

    // The search placeholder is translated when the layout is built, so it does not change if the
    // language changes later.
    masterDetailView =
        new MasterDetailSplitView<>(
            viewRouteTemplate,
            this,
            Account.class,
            this,
            MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration()
                .withHeader(
                    MasterDetailWithDetailsConfiguration.HeaderConfiguration.headerConfiguration()
                        .withSearchFieldConfiguration(
                            MasterDetailWithDetailsConfiguration.SearchFieldConfiguration
                                .searchFieldConfiguration()
                                .withPlaceholder(
                                    Translations.translate(
                                        "accounts.find", "Find accounts")))));

    // These handlers are the only save and delete logic; the split view reports the exceptions
    // they throw.
    masterDetailView.setDeleteHandler(this::deleteAccount);
    masterDetailView.setSaveHandler(this::saveAccount);

    // Set up callback to refresh grid when licenses are added
    editor.setOnLicenseAddedCallback(() -> masterDetailView.refreshGrid());
  }

  /**
   * A null name, or one that is only whitespace such as "  ", trims to empty, so nothing is saved
   * and a SaveException with the translated message is thrown. Any other name is saved and a
   * success notification is shown for 3000 ms.
   */
  private void saveAccount(SaveEvent<Account> event) throws SaveException {
    Account account = event.getValue();
    if (account.getName() != null && !account.getName().trim().isEmpty()) {
      accountService.save(account);
      Notification.show(
              Translations.translate("account.saved", "Account updated successfully"),
              3000,
              Notification.Position.BOTTOM_START)
          .addThemeVariants(NotificationVariant.LUMO_SUCCESS);
    } else {
      throw new SaveException(
          Translations.translate("account.error.name-required", "Account name is required"));
    }
  }

  /**
   * This handler never returns normally, so no delete started from this grid ever reaches the
   * account service.
   */
  private void deleteAccount(DeleteEvent<Account> event) throws DeleteException {
    // Accounts cannot be deleted here
    throw new DeleteException(
        Translations.translate(
            "account.error.cannot-delete",
            "Accounts cannot be deleted from this view"));
  }

  @Override
  protected AccountsLayoutModel initModel(BeforeEnterEvent event) {
    // Builds a fresh model on every entry, holding the full list from findAll(). The grid itself
    // loads its data separately through queryAccounts.
    AccountsLayoutModel model = new AccountsLayoutModel();

    // Load all accounts
    List<Account> accounts = accountService.findAll();
    model.setAccounts(accounts);

    return model;
  }

  @Override
  protected void onBeforeEnter(String accountUuid, BeforeEnterEvent event) {
    // A UUID that matches no account changes nothing and leaves the current detail as it is. A
    // null UUID, meaning the plain "accounts" route, closes the detail pane.
    if (accountUuid != null) {
      Optional<Account> account = accountService.findByUuid(accountUuid);
      account.ifPresent(
          acc -> {
            // The split view gets the edit model and the editor gets the account value directly.
            // The edit button in each row makes the same pair of calls.
            masterDetailView.setEditorModel(DetailModel.editModel(acc));
            editor.setAccountValue(acc);
          });
    } else {
      masterDetailView.hideDetail();
    }
  }

  @Override
  public AccountEditorView createEditorView() {
    return editor;
  }

  @Override
  public void initializeGrid(ResponsiveGrid<Account> grid) {
    // Name column
    grid.addColumn(Account::getName)
        .setHeader(Translations.translate("account.field.name", "Account Name"))
        .setSortable(true)
        .setAutoWidth(true)
        .setFlexGrow(1);

    // Created By column
    grid.addColumn((Account account) -> account.getCreatedBy() != null 
            ? account.getCreatedBy().getUsername() : "")
        .setHeader(Translations.translate("account.field.created-by", "Created By"))
        .setSortable(true)
        .setAutoWidth(true);

    // License Count column
    grid.addColumn((Account account) -> {
          // Runs one license lookup for each rendered row, and only the list size is shown.
          List<License> licenses = licenseService.findAllLicensesForAccount(account);
          return licenses.size();
        })
        .setHeader(Translations.translate("account.field.license-count", "Licenses"))
        .setAutoWidth(true);

    // License Status column
    grid.addColumn(
            new ComponentRenderer<>(
                (Account account) -> {
                  Optional<License> currentLicense =
                      licenseService.findCurrentLicenseForAccount(account);
                  // Accounts without a current license get a red "No License" badge and skip the
                  // status switch.
                  if (currentLicense.isEmpty()) {
                    var badge =
                        new com.vaadin.flow.component.html.Span(
                            Translations.translate("account.license.inactive", "No License"));
                    badge.getElement().getThemeList().add("badge");
                    badge.getElement().getThemeList().add("error");
                    return badge;
                  }

                  License license = currentLicense.get();
                  var statusText = license.getStatus().toString();

                  var badge = new com.vaadin.flow.component.html.Span(statusText);
                  badge.getElement().getThemeList().add("badge");

                  // Maps each status to a badge theme: ACTIVE to success, TRIAL to contrast,
                  // EXPIRED and CANCELLED to error, EXPIRING_SOON to warning. Any other status
                  // falls back to "normal".
                  switch (license.getStatus()) {
                    case ACTIVE:
                      badge.getElement().getThemeList().add("success");
                      break;
                    case TRIAL:
                      badge.getElement().getThemeList().add("contrast");
                      break;
                    case EXPIRED:
                    case CANCELLED:
                      badge.getElement().getThemeList().add("error");
                      break;
                    case EXPIRING_SOON:
                      badge.getElement().getThemeList().add("warning");
                      break;
                    default:
                      badge.getElement().getThemeList().add("normal");
                  }

                  return badge;
                }))
        .setHeader(Translations.translate("account.field.license-status", "License Status"))
        .setAutoWidth(true);

    // Actions column
    grid.addColumn(new ComponentRenderer<>(account -> createActionsLayout(account)))
        .setHeader(Translations.translate("common.actions", "Actions"))
        .setAutoWidth(true)
        .setFlexGrow(0);

    // Set data provider
    grid.setItems(this::queryAccounts);

    grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);
  }

  private HorizontalLayout createActionsLayout(Account account) {
    var layout = new HorizontalLayout();
    layout.setSpacing(true);

    // The edit button opens this account in the inline editor without changing the URL.
    var manageButton = new Button(VaadinIcon.EDIT.create());
    manageButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
    manageButton
        .getElement()
        .setAttribute("title", Translations.translate("account.action.manage", "Manage Account"));
    manageButton.addClickListener(
        e -> {
          masterDetailView.setEditorModel(DetailModel.editModel(account));
          editor.setAccountValue(account);
        });
    layout.add(manageButton);

    var manageLayoutButton = new Button(VaadinIcon.COG.create());
    manageLayoutButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
    manageLayoutButton
        .getElement()
        .setAttribute(
            "title",
            Translations.translate("account.action.manage.layout", "Open Account Management"));
    manageLayoutButton.addClickListener(
        e -> {
          // Builds the path that fills accountUuid in AccountUsersView's route, so this button
          // opens that account's users page inside AccountManagementLayout.
          getUI().ifPresent(ui -> ui.navigate("accounts/manage/" + account.getUuid() + "/users"));
        });
    layout.add(manageLayoutButton);

    return layout;
  }

  /**
   * Loads every account on each call and then slices out the requested page. Example: with 120
   * accounts, page 2 and pageSize 50 give start 100 and end min(150, 120) = 120, so rows 100 to
   * 119 are returned. Page 3 gives start 150, which is at least 120, so the result is empty.
   */
  private Stream<Account> queryAccounts(Query<Account, Void> query) {
    // Simple implementation - loads all accounts and pages in memory
    int page = query.getPage();
    int pageSize = query.getPageSize();

    List<Account> allAccounts = accountService.findAll();
    if (query.getInMemorySorting() != null) {
      // Sorts a copy, so the list returned by findAll() is never reordered.
      allAccounts = new ArrayList<>(allAccounts);
      allAccounts.sort(query.getInMemorySorting());
    }

    int start = page * pageSize;
    int end = Math.min(start + pageSize, allAccounts.size());

    if (start >= allAccounts.size()) {
      return Stream.empty();
    }

    return allAccounts.subList(start, end).stream();
  }

  @Override
  public Account mapToEditDto(Account overviewDto) {
    // The grid row and the edited value are the same Account instance, so the editor works on the
    // object the grid shows.
    return overviewDto;
  }
}
