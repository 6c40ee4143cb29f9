/*
 * Builds the group administration screen: a grid of the current account's groups plus a detail
 * editor, joined by a MasterDetailWithDetailsInDialogView. The model from initModel holds the
 * account taken from the session context. Both the grid query and the new-group button read that
 * account, so the listing and any new group stay within it. Route navigation drives the detail:
 * onBeforeEnter opens an existing group for a UUID, or hides the detail when none is given. Save
 * and delete actions in the detail go straight to UserGroupService through handlers set in the
 * constructor.
 */
package be.tallenex.vaadincommon.app.views.groups;

import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.services.UserGroupService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.ui.components.DeleteEvent;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.GridAndEditorView;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.SaveEvent;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.dialog.MasterDetailWithDetailsInDialogView;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.LayoutWithDetail;

import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.spring.data.VaadinSpringDataHelpers;

import java.util.stream.Stream;

import org.springframework.data.domain.PageRequest;

public class GroupsLayout extends LayoutWithDetail<GroupEditorView, GroupsLayoutModel> implements GridAndEditorView<UserGroup, UserGroup, GroupEditorView> {

    private final UserGroupService userGroupService;
    private final MasterDetailWithDetailsInDialogView<UserGroup, UserGroup, GroupEditorView> masterDetailView;
    private final UserService userBaseService;

    public GroupsLayout(ViewRoute viewRouteTemplate,
                        UserGroupService userGroupService,
                        UserService userBaseService) {
        // One editor instance is created here and handed to the superclass, and createEditorView
        // returns that same instance.
        super(new GroupEditorView());
        this.userGroupService = userGroupService;
        this.userBaseService = userBaseService;

        masterDetailView = new MasterDetailWithDetailsInDialogView<UserGroup, UserGroup, GroupEditorView>(
                viewRouteTemplate,
                this,
                UserGroup.class, this,
                MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration()
                        .withHeader(MasterDetailWithDetailsConfiguration.HeaderConfiguration.headerConfiguration()
                                .withNewButtonConfiguration(
                                        MasterDetailWithDetailsConfiguration.ButtonConfiguration.buttonConfiguration()
                                                .withTitle(I18NProvider.translate("groups-layout.button.new-group"))
                                                .withClickListener(e -> newTeam())
                                )
                        )

        ) {
        };
        // Save and delete actions in the detail reach the service only through these two handlers.
        masterDetailView.setDeleteHandler(this::delete);
        masterDetailView.setSaveHandler(this::save);
    }

    private void save(SaveEvent<UserGroup> event) {
        userGroupService.save(event.getValue());
    }

    /**
     * A DeleteException from deleteGroup is not caught here and propagates to whoever invokes the
     * delete handler.
     */
    private void delete(DeleteEvent<UserGroup> event) throws DeleteException {
        userGroupService.deleteGroup(event.getValue());
    }

    @Override
    public GroupEditorView createEditorView() {
        // Returns the shared form rather than a new one, so each group shown in the detail reuses
        // the same fields.
        return getEditorView();
    }

    @Override
    public void initializeGrid(ResponsiveGrid<UserGroup> grid) {
        grid.addColumn((UserGroup group) -> group.getName()).setAutoWidth(true).setHeader("Name");
        // Lazy loading: the grid calls queryTeams for each page it needs, and no full list is
        // held.
        grid.setItems(this::queryTeams);
        grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);
    }

    @Override
    public UserGroup mapToEditDto(UserGroup overviewDto) {
        // Grid rows and edited objects are the same type, so the row object itself is handed to
        // the editor.
        return overviewDto;
    }

    private Stream<UserGroup> queryTeams(Query<UserGroup, Void> query) {
        // Converts the grid's offset-based query to a Spring page. With offset 100 and limit 50,
        // getPage() is 2 and getPageSize() is 50. The grid's sort orders become a Spring Sort.
        return userGroupService.getGroups(getModel().getAccount(), null, PageRequest.of(query.getPage(), query.getPageSize(), VaadinSpringDataHelpers.toSpringDataSort(query))).stream();
    }

    private void newTeam() {
        UserGroup group = userGroupService.buildUserGroup();
        // Ties the new group to the model's account, the same account the grid lists.
        group.setAccount(getModel().getAccount());
        masterDetailView.setEditorModel(DetailModel.newModel(group));
    }

    @Override
    protected GroupsLayoutModel initModel(BeforeEnterEvent event) {
        GroupsLayoutModel viewModel = new GroupsLayoutModel();
        viewModel.setAccount(userBaseService.getAccountById(SessionContext.sessionContext().getAccountId()));
        return viewModel;
    }

    @Override
    protected void onBeforeEnter(String teamUuid, BeforeEnterEvent event) {
        if (teamUuid != null) {
            // An unknown UUID does nothing, and the detail keeps whatever state it had.
            userGroupService.getByUuid(teamUuid).ifPresent(team -> {
                masterDetailView.setEditorModel(DetailModel.editModel(team));
            });
        } else {
            // A route with no UUID means no detail, so the detail is hidden.
            masterDetailView.hideDetail();
        }
    }

}
