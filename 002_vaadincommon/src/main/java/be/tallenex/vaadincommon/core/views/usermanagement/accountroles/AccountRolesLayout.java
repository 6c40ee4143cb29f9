/*
 * Runs the role list and editor for one account: initModel loads the session's account once, hands
 * it to the editor and stores it in the model, and the grid query, save and lookups all read that
 * account from the model. Every lookup by id or uuid goes through findInAccount, which drops a
 * role whose account id differs from the model's. The route uuid opens or closes the detail, the
 * header button opens an empty detail, and the base layout calls the save and delete handlers with
 * the edited DTO.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.accountroles;

import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.dto.AccountRoleEditDTO;
import be.tallenex.vaadincommon.core.dto.AccountRoleMapper;
import be.tallenex.vaadincommon.core.dto.AccountRoleOverviewDTO;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.LicensePermissionProvider;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.ui.components.DeleteEvent;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.SaveEvent;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.ButtonConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.HeaderConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.SearchFieldConfiguration;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.Filter;
import be.tallenex.vaadincommon.core.views.crud.MasterDetailLayout;
import be.tallenex.vaadincommon.core.views.crud.MasterDetailLayoutType;

import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.router.BeforeEnterEvent;

import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.domain.Pageable;
import org.vaadin.lineawesome.LineAwesomeIcon;

import static be.tallenex.vaadincommon.core.session.SessionContext.sessionContext;

/**
 * Master/detail screen for the account roles of the session's account (roles tab of the
 * users-and-groups view): list with search, new role, edit name, description and permissions,
 * delete (refused while a group or member still uses the role). Only roles of the session's account
 * are listed, opened or saved.
 */
public class AccountRolesLayout
        extends MasterDetailLayout<AccountRoleEditorView, AccountRolesLayoutModel, AccountRoleOverviewDTO, AccountRoleEditDTO> {

    /**
     * Used for the account, paged queries, single lookups, building, saving and deleting roles.
     */
    private final AccountRoleService accountRoleService;
    private final AccountRoleMapper accountRoleMapper;

    /**
     * The permissions the editor offers come from the editor's own {@link LicensePermissionProvider};
     * the layout takes the provider only to keep the callers' form.
     */
    public AccountRolesLayout(ViewRoute viewRoute,
                              AccountRoleService accountRoleService,
                              AccountRoleMapper accountRoleMapper,
                              AccountRoleEditorView editorView,
                              LicensePermissionProvider licensePermissionProvider) {
        // The editor goes to the base layout first; initModel reaches it later through
        // getEditorView to load the roles and permissions it offers.
        super(editorView);
        this.accountRoleService = accountRoleService;
        this.accountRoleMapper = accountRoleMapper;

        // Split layout whose header has a new-role button wired to newRole and a search field;
        // queryGridItems reads the search text from the Filter it is given.
        init(viewRoute, AccountRoleOverviewDTO.class, MasterDetailLayoutType.SPLIT,
                MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration()
                        .withHeader(HeaderConfiguration.headerConfiguration()
                                .withNewButtonConfiguration(ButtonConfiguration.buttonConfiguration()
                                        .withIcon(LineAwesomeIcon.PLUS_SOLID.create())
                                        .withTitle(Translations.translate("account_role.button.new"))
                                        .withClickListener(e -> newRole()))
                                .withSearchFieldConfiguration(SearchFieldConfiguration.searchFieldConfiguration()
                                        .withPlaceholder(Translations.translate("account_role.search.placeholder")))));
        // Both handlers receive the edited DTO in an event from the base layout.
        setSaveHandler(this::saveRole);
        setDeleteHandler(this::deleteRole);
    }

    private void newRole() {
        // The empty DTO has no id, which is what sends saveRole down its build-new branch.
        showDetail(DetailModel.newModel(new AccountRoleEditDTO()));
    }

    /**
     * A new role is built for the model's account; an existing one is reloaded and only its
     * editable fields are copied over (the mapper leaves the account alone).
     */
    private void saveRole(SaveEvent<AccountRoleEditDTO> event) {
        AccountRoleEditDTO dto = event.getValue();
        // For example, an id of null builds a role for the model's account, while id 42 reloads
        // role 42 and keeps it only if it belongs to the model's account; otherwise orElseThrow
        // throws NoSuchElementException and nothing is saved or shown.
        AccountRole role = dto.getId() == null
                ? accountRoleService.buildAccountRole(getModel().getAccount())
                : findInAccount(accountRoleService.getById(dto.getId())).orElseThrow();
        accountRoleMapper.updateEntityFromDTO(dto, role);
        accountRoleService.save(role);
        // Reached only when save returns normally, so a failing save shows no message.
        Notification.show(Translations.translate("account_role.saved"));
    }

    private void deleteRole(DeleteEvent<AccountRoleEditDTO> event) throws DeleteException {
        // A DeleteException from the service is not caught here and passes on to the caller of the
        // handler.
        accountRoleService.deleteRole(event.getValue().getId());
    }

    private Optional<AccountRole> findInAccount(Optional<AccountRole> role) {
        // An empty input stays empty, and a role without an account is dropped; for example, with
        // the model's account id 7, a role of account 7 is kept and one of account 8 gives an
        // empty result.
        return role.filter(found -> found.getAccount() != null
                && found.getAccount().getId().equals(getModel().getAccount().getId()));
    }

    @Override
    protected AccountRolesLayoutModel initModel(BeforeEnterEvent event) {
        AccountRolesLayoutModel model = new AccountRolesLayoutModel();
        // The account is set on the model before the editor is initialised, so the editor's
        // choices and the saved roles refer to the same account.
        model.setAccount(accountRoleService.getAccountById(sessionContext().getAccountId()));
        getEditorView().initForAccount(model.getAccount());
        return model;
    }

    @Override
    protected void onBeforeEnter(String roleUuid, BeforeEnterEvent event) {
        // A uuid in the route opens that role's edit DTO; no uuid closes any detail that is open.
        if (roleUuid != null) {
            // A uuid of another account's role opens nothing.
            findInAccount(accountRoleService.getByUuid(roleUuid))
                    .ifPresent(role -> showDetail(DetailModel.editModel(accountRoleMapper.toEditDTO(role))));
        } else {
            hideDetail();
        }
    }

    @Override
    protected AccountRoleOverviewDTO getGridItemByUuid(String uuid) {
        // Null when the uuid matches no role or a role of another account.
        return findInAccount(accountRoleService.getByUuid(uuid)).map(accountRoleMapper::toOverviewDTO).orElse(null);
    }

    @Override
    protected void initializeGridColumns(ResponsiveGrid<AccountRoleOverviewDTO> grid) {
        // The sort property is what the grid puts into the Pageable passed to queryGridItems, so
        // it must name a sortable field of the role.
        grid.addColumn(AccountRoleOverviewDTO::getName)
                .setAutoWidth(true)
                .setHeader(Translations.translate("account_role.field.name"))
                .setSortable(true).setSortProperty("name");
        grid.addColumn(AccountRoleOverviewDTO::getDescription)
                .setFlexGrow(1)
                .setHeader(Translations.translate("account_role.field.description"))
                .setSortable(true).setSortProperty("description");
        // Not sortable, as it has no sort property.
        grid.addColumn(AccountRoleOverviewDTO::getPermissionCount)
                .setAutoWidth(true)
                .setHeader(Translations.translate("account_role.permissions"));
    }

    @Override
    protected Stream<AccountRoleOverviewDTO> queryGridItems(Filter filter, Pageable pageable) {
        // Only roles of the model's account are queried, one page at a time; the page is mapped to
        // overview DTOs and then streamed.
        return accountRoleService.getAccountRoles(getModel().getAccount(), filter.getSearchText(), pageable)
                .map(accountRoleMapper::toOverviewDTO)
                .stream();
    }

    @Override
    public AccountRoleEditDTO mapToEditDto(AccountRoleOverviewDTO overviewDto) {
        // Reloads the role by id instead of converting the overview DTO, giving null when the role
        // is gone or belongs to another account.
        return findInAccount(accountRoleService.getById(overviewDto.getId())).map(accountRoleMapper::toEditDTO).orElse(null);
    }
}
