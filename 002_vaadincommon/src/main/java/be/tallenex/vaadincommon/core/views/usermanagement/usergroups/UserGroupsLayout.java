/*
 * Shows the groups of one account in a grid and edits them in a dialog through a
 * UserGroupEditorView, with saving and deleting passed on to UserGroupService. The model built by
 * initModel holds the account. The grid query, newGroup and findInAccount all read that account
 * from getModel(), so they rely on initModel having run first. On entry a group uuid is resolved
 * through findInAccount and opened in the dialog, while a route without a uuid hides it. A save
 * takes the edited group from the event, the member and administrator ids from the editor view,
 * and the signed-in user looked up from the session.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.usergroups;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.services.EffectivePermissionService;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.ui.components.DeleteEvent;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.SaveEvent;
import be.tallenex.vaadincommon.core.ui.components.SaveException;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.ButtonConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.HeaderConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.SearchFieldConfiguration;
import be.tallenex.vaadincommon.core.util.NameOrder;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.Filter;
import be.tallenex.vaadincommon.core.views.crud.MasterDetailLayout;
import be.tallenex.vaadincommon.core.views.crud.MasterDetailLayoutType;

import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.router.BeforeEnterEvent;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.data.domain.Pageable;
import org.vaadin.lineawesome.LineAwesomeIcon;

import static be.tallenex.vaadincommon.core.session.SessionContext.sessionContext;

/**
 * Master/detail screen for the user groups of the session's account (groups tab of the
 * users-and-groups view), with the details in a dialog: list with search, new group, edit name,
 * account roles, members and administrators, delete (refused for a group that books the seats of a
 * licence). Only groups of the session's account are listed, opened or saved.
 */
public class UserGroupsLayout extends MasterDetailLayout<UserGroupEditorView, UserGroupsLayoutModel, UserGroup, UserGroup> {

    /**
     * Builds new groups and serves the account-filtered lookups, the grid queries, the column
     * texts and the save and delete calls.
     */
    private final UserGroupService userGroupService;
    /**
     * Gives the signed-in user for a save and the account for the model, both looked up from ids
     * held in the session context.
     */
    private final UserService userBaseService;

    public UserGroupsLayout(ViewRoute viewRoute,
                            UserGroupService userGroupService,
                            UserService userBaseService,
                            AccountRoleService accountRoleService,
                            ConfigurationService configurationService,
                            ConfigurationEventBus configurationEventBus,
                            EffectivePermissionService permissionService) {
        // The editor gets the same services as this layout and is created inside the super call,
        // because the fields below can only be assigned after super returns.
        super(new UserGroupEditorView(userGroupService, userBaseService, accountRoleService,
                configurationService, configurationEventBus, permissionService));
        this.userGroupService = userGroupService;
        this.userBaseService = userBaseService;

        // Dialog mode shows the detail over the grid; the header's new button runs newGroup, and
        // its search field carries the translated placeholder.
        init(viewRoute, UserGroup.class, MasterDetailLayoutType.DIALOG,
                MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration()
                        .withHeader(HeaderConfiguration.headerConfiguration()
                                .withNewButtonConfiguration(ButtonConfiguration.buttonConfiguration()
                                        .withIcon(LineAwesomeIcon.PLUS_SOLID.create())
                                        .withTitle(Translations.translate("groups-layout.button.new-group"))
                                        .withClickListener(e -> newGroup()))
                                .withSearchFieldConfiguration(SearchFieldConfiguration.searchFieldConfiguration()
                                        .withPlaceholder(Translations.translate("groups-layout.search.placeholder")))));
        setSaveHandler(this::saveGroup);
        setDeleteHandler(this::deleteGroup);
    }

    private void newGroup() {
        // The new group gets the model's account before the editor opens, so it belongs to that
        // account when saved.
        UserGroup group = userGroupService.buildUserGroup();
        group.setAccount(getModel().getAccount());
        showDetail(DetailModel.newModel(group));
    }

    /**
     * Saves the group with the members and administrators chosen in the editor; a refused save
     * (seats, licence groups) leaves the group as it was.
     */
    private void saveGroup(SaveEvent<UserGroup> event) throws SaveException {
        // A session user id that finds no user gives null, which is passed on to the service as it
        // is.
        var currentUser = userBaseService.getById(sessionContext().getUserId()).orElse(null);
        // Member and administrator ids come from the editor's current choices, not from the group
        // object, and go to the service in the same call as the group.
        userGroupService.saveWithMembers(event.getValue(), getEditorView().getMemberIds(), getEditorView().getAdminIds(), currentUser);
        // Reached only when saveWithMembers threw no SaveException, so this notice never follows a
        // refused save.
        Notification.show(Translations.translate("groups-layout.saved"));
    }

    private void deleteGroup(DeleteEvent<UserGroup> event) throws DeleteException {
        // A refusal by the service leaves this handler as the DeleteException it throws.
        userGroupService.deleteGroup(event.getValue());
    }

    /**
     * Keeps the group only when it has an account whose id equals the model's account id; with the
     * model on account 5, a group of account 7 or a group without an account gives an empty
     * Optional.
     */
    private Optional<UserGroup> findInAccount(Optional<UserGroup> group) {
        return group.filter(found -> found.getAccount() != null
                && found.getAccount().getId().equals(getModel().getAccount().getId()));
    }

    @Override
    protected UserGroupsLayoutModel initModel(BeforeEnterEvent event) {
        UserGroupsLayoutModel model = new UserGroupsLayoutModel();
        // The account comes from the session's account id and is looked up again on each entry.
        model.setAccount(userBaseService.getAccountById(sessionContext().getAccountId()));
        // The editor is set up for the model's account each time the model is built, so its
        // choices follow the account the model holds.
        getEditorView().initForAccount(model.getAccount());
        return model;
    }

    @Override
    protected void onBeforeEnter(String groupUuid, BeforeEnterEvent event) {
        if (groupUuid != null) {
            // A uuid of another account's group opens nothing.
            findInAccount(userGroupService.getByUuid(groupUuid)).ifPresent(group -> showDetail(DetailModel.editModel(group)));
        } else {
            // A route without a group uuid closes any open dialog.
            hideDetail();
        }
    }

    @Override
    protected UserGroup getGridItemByUuid(String uuid) {
        // Null when no group has the uuid or when the group belongs to another account.
        return findInAccount(userGroupService.getByUuid(uuid)).orElse(null);
    }

    @Override
    protected void initializeGridColumns(ResponsiveGrid<UserGroup> grid) {
        // Only the name column is sortable; its sort property is "name".
        grid.addColumn(UserGroup::getName)
                .setAutoWidth(true)
                .setHeader(Translations.translate("groups-layout.field.name"))
                .setSortable(true).setSortProperty("name");
        // The member and administrator columns ask the service for names on each rendered row and
        // join them with commas.
        grid.addColumn((UserGroup group) -> String.join(", ", userGroupService.getMemberNames(group)))
                .setFlexGrow(1)
                .setHeader(Translations.translate("groups-layout.field.members"));
        grid.addColumn((UserGroup group) -> String.join(", ", userGroupService.getAdminNames(group)))
                .setFlexGrow(1)
                .setHeader(Translations.translate("groups-layout.field.admins"));
        // Role names are sorted by NameOrder with the name itself as the key; a group without
        // roles shows an empty cell.
        grid.addColumn((UserGroup group) -> group.getAccountRoles().stream()
                        .map(AccountRole::getName)
                        .sorted(NameOrder.byName(name -> name))
                        .collect(Collectors.joining(", ")))
                .setFlexGrow(1)
                .setHeader(Translations.translate("groups-layout.field.account-roles"));
        // A group with no licence name shows an empty cell.
        grid.addColumn((UserGroup group) -> userGroupService.licenceNameOf(group).orElse(""))
                .setAutoWidth(true)
                .setHeader(Translations.translate("groups-layout.field.licence"));
    }

    @Override
    protected Stream<UserGroup> queryGridItems(Filter filter, Pageable pageable) {
        // The service gets the model's account together with the search text and the requested
        // page in a single call.
        return userGroupService.getGroups(getModel().getAccount(), filter.getSearchText(), pageable).stream();
    }

    /**
     * The grid row is itself the edited group; the editor writes into it only on a valid save.
     */
    @Override
    public UserGroup mapToEditDto(UserGroup overviewDto) {
        return overviewDto;
    }
}
