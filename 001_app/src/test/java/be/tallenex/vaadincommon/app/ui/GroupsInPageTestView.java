/*
 * A small routed view built on MasterDetailLayout in its PAGE variant: it lists the session
 * account's user groups under a search field and shows UserGroupEditorView in place of the list
 * for a picked group. The view's constructor builds the editor and hands it to the layout. The
 * layout's constructor passes init the route, the entity class, the variant and a header whose
 * search field has the placeholder the tests look for. On navigation, initModel loads the account
 * from the session context and prepares the editor for it. onBeforeEnter shows or hides the detail
 * from the route's group uuid, and queryGridItems pages through the model account's groups
 * filtered by the search text.
 */
package be.tallenex.vaadincommon.app.ui;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.services.AccountRoleService;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.services.EffectivePermissionService;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.HeaderConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.SearchFieldConfiguration;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.Filter;
import be.tallenex.vaadincommon.core.views.crud.MasterDetailLayout;
import be.tallenex.vaadincommon.core.views.crud.MasterDetailLayoutType;
import be.tallenex.vaadincommon.core.views.crud.View;
import be.tallenex.vaadincommon.core.views.usermanagement.usergroups.UserGroupEditorView;
import be.tallenex.vaadincommon.core.views.usermanagement.usergroups.UserGroupsLayoutModel;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.stream.Stream;

import org.springframework.data.domain.Pageable;

import static be.tallenex.vaadincommon.core.session.SessionContext.sessionContext;

/**
 * The smallest caller of the master-detail page variant (no screen of the program uses it): the
 * session account's user groups, with search, and the groups editor shown in place of the list.
 */
@Route(GroupsInPageTestView.ROUTE + View.CRUD_VIEW_ROUTE_POSTFIX)
@RolesAllowed("ADMIN")
public class GroupsInPageTestView extends View<GroupsInPageTestView.GroupsInPageLayout> {

    static final String ROUTE = "test/groups-in-page";

    public GroupsInPageTestView(UserGroupService userGroupService, UserService userService,
                                AccountRoleService accountRoleService, ConfigurationService configurationService,
                                ConfigurationEventBus configurationEventBus, EffectivePermissionService permissionService) {
        // The editor is built here from the services injected into the view, and the layout
        // receives it through super(editorView).
        setLayout(new GroupsInPageLayout(userGroupService, userService, new UserGroupEditorView(userGroupService,
                userService, accountRoleService, configurationService, configurationEventBus, permissionService)));
    }

    /**
     * Both the overview type and the edit type are UserGroup, so mapToEditDto can hand back the
     * row itself.
     */
    public static class GroupsInPageLayout
            extends MasterDetailLayout<UserGroupEditorView, UserGroupsLayoutModel, UserGroup, UserGroup> {

        private final UserGroupService userGroupService;
        private final UserService userService;

        GroupsInPageLayout(UserGroupService userGroupService, UserService userService, UserGroupEditorView editorView) {
            super(editorView);
            this.userGroupService = userGroupService;
            this.userService = userService;
            // The placeholder "search" is how MasterDetailPageVariantTest finds the search field.
            init(new ViewRoute(ROUTE), UserGroup.class, MasterDetailLayoutType.PAGE,
                    MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration()
                            .withHeader(HeaderConfiguration.headerConfiguration()
                                    .withSearchFieldConfiguration(SearchFieldConfiguration.searchFieldConfiguration()
                                            .withPlaceholder("search"))));
            // Stores the edited group exactly as the event carries it, with no member handling.
            setSaveHandler(event -> userGroupService.save(event.getValue()));
        }

        @Override
        protected UserGroupsLayoutModel initModel(BeforeEnterEvent event) {
            UserGroupsLayoutModel model = new UserGroupsLayoutModel();
            model.setAccount(userService.getAccountById(sessionContext().getAccountId()));
            getEditorView().initForAccount(model.getAccount());
            return model;
        }

        @Override
        protected void onBeforeEnter(String groupUuid, BeforeEnterEvent event) {
            // A uuid in the route opens that group's editor, while a uuid with no stored group
            // leaves the view unchanged. No uuid hides the detail, which brings the list back.
            if (groupUuid != null) {
                userGroupService.getByUuid(groupUuid).ifPresent(group -> showDetail(DetailModel.editModel(group)));
            } else {
                hideDetail();
            }
        }

        @Override
        protected UserGroup getGridItemByUuid(String uuid) {
            // Returns null when no group has the uuid.
            return userGroupService.getByUuid(uuid).orElse(null);
        }

        @Override
        protected void initializeGridColumns(ResponsiveGrid<UserGroup> grid) {
            // Sorting on this column puts the property name into the Pageable that queryGridItems
            // receives.
            grid.addColumn(UserGroup::getName).setHeader("Name").setSortable(true).setSortProperty("name");
        }

        @Override
        protected Stream<UserGroup> queryGridItems(Filter filter, Pageable pageable) {
            // The search text and the page come from the layout, and the account comes from the
            // model set in initModel.
            return userGroupService.getGroups(getModel().getAccount(), filter.getSearchText(), pageable).stream();
        }

        @Override
        public UserGroup mapToEditDto(UserGroup overviewDto) {
            // Returns the row object itself, so the editor works on the very instance the grid
            // holds.
            return overviewDto;
        }
    }
}
