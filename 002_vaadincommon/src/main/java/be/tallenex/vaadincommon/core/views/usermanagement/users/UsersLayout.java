/*
 * Shows the users of the session's account in a lazily loaded grid beside an editor, backed by
 * UserService. The constructor wires a MasterDetailSplitView with a new-user button and a search
 * field, then gives it the save and delete handlers. initModel loads the account from the
 * session's account id. The grid query, save and delete all read that account from the model, so
 * they depend on it being set. Navigating with a user UUID opens that user in the editor, and
 * navigating without one hides the detail.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.users;

import be.tallenex.vaadincommon.core.dto.AccountUserEditDTO;
import be.tallenex.vaadincommon.core.dto.AccountUserOverviewDTO;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.ui.components.ComponentProvider;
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

import com.vaadin.flow.component.Text;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.spring.data.VaadinSpringDataHelpers;

import java.io.Serializable;
import java.util.stream.Stream;

import org.springframework.data.domain.PageRequest;

import static be.tallenex.vaadincommon.core.session.SessionContext.sessionContext;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.ButtonConfiguration.buttonConfiguration;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.HeaderConfiguration.headerConfiguration;
import static be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.SearchFieldConfiguration.searchFieldConfiguration;
import static com.vaadin.flow.component.notification.Notification.show;

public class UsersLayout extends LayoutWithDetail<UserEditorView, UsersLayoutModel> implements GridAndEditorView<AccountUserOverviewDTO, AccountUserEditDTO, UserEditorView> {
    protected final UserService userService;

    private final MasterDetailSplitView<AccountUserOverviewDTO, AccountUserEditDTO, UserEditorView> masterDetailView;

    public UsersLayout(ViewRoute viewRoute, UserService userService) {
        // The one editor instance is created here and later returned by createEditorView, so the
        // split view reuses it instead of getting a new form each time.
        super(new UserEditorView());
        this.userService = userService;
        setSizeFull();

        // The new button's listener calls newUser, which gives the split view an empty DTO as a
        // new model, and the search field's text is read back through getFilter when the grid
        // queries.
        masterDetailView = new MasterDetailSplitView<>(viewRoute, this,
                AccountUserOverviewDTO.class, this,
                MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration()
                        .withHeader(headerConfiguration()
                                .withNewButtonConfiguration(buttonConfiguration()
                                        .withTitle(Translations.translate("users.button.new"))
                                        .withClickListener(buttonClickEvent -> newUser())
                                )
                                .withSearchFieldConfiguration(searchFieldConfiguration()
                                        .withPlaceholder(Translations.translate("users.search.placeholder"))
                                )
                        )
        );
        masterDetailView.setDeleteHandler(this::deleteUser);
        masterDetailView.setSaveHandler(this::saveUser);
    }


    private void saveUser(SaveEvent<AccountUserEditDTO> event) throws SaveException {
        // The target account comes from the model and the acting user from the session. A
        // SaveException from the service skips the notification and propagates to the handler's
        // caller.
        userService.save(event.getValue(), this.getModel().getAccount().getId(), sessionContext().getUserId());
        show(getTranslation("user.saved"));
    }

    /**
     * Unlike saveUser, no notification is shown here, and a DeleteException from the service
     * propagates to the handler's caller.
     */
    private void deleteUser(DeleteEvent<AccountUserEditDTO> event) throws DeleteException {
        // The DTO id is a membership id, so the membership is removed from this account.
        userService.removeMember(event.getValue().getId(), getModel().getAccount().getId(), sessionContext().getUserId());
    }

    @Override
    public UserEditorView createEditorView() {
        // Returns the instance passed to super in the constructor rather than building a new
        // editor.
        return getEditorView();
    }

    @Override
    public void initializeGrid(ResponsiveGrid<AccountUserOverviewDTO> grid) {
        grid
                .addColumn(AccountUserOverviewDTO::getName)
                .setAutoWidth(true)
                .setHeader(Translations.translate("user.name"));
        // String.valueOf renders a null username as the text "null" instead of failing.
        grid
                .addColumn((ComponentProvider<AccountUserOverviewDTO>) user ->
                        new Div(new Text(String.valueOf(user.getUsername()))))
                .setAutoWidth(true)
                .setHeader(Translations.translate("user.username"));

        // Lazy loading: the grid calls queryUsers for each page it needs.
        grid.setItems(this::queryUsers);
        grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);
    }

    @Override
    public AccountUserEditDTO mapToEditDto(AccountUserOverviewDTO overviewDto) {
        return userService.getAccountUserEditDTOById(overviewDto.getId());
    }

    /**
     * Vaadin supplies the page index, page size and sort orders. For example, page 2 with size 50
     * asks for rows 100 to 149. toSpringDataSort turns the sort into a Spring Data Sort for the
     * PageRequest, the split view's current search text filters the rows, and the service result
     * is streamed back to the grid.
     */
    private Stream<AccountUserOverviewDTO> queryUsers(Query<AccountUserOverviewDTO, Void> query) {
        return userService.getAccountUserOverviewDTOs(
                this.getModel().getAccount().getId(),
                masterDetailView.getFilter(),
                false,
                PageRequest.of(query.getPage(), query.getPageSize(), VaadinSpringDataHelpers.toSpringDataSort(query)))
                .stream();
    }


    @Override
    public void onBeforeEnter(String userUuid, BeforeEnterEvent event) {
        // A UUID that matches no user leaves the detail as it was, because an empty Optional is
        // ignored.
        if (userUuid != null) {
            userService.getAccountUserEditDTOByUuid(userUuid).ifPresent(accountUserEditDTO -> masterDetailView.setEditorModel(DetailModel.editModel(accountUserEditDTO)));
        } else {
            // With no UUID in the navigation, the detail panel is closed.
            masterDetailView.hideDetail();
        }
    }

    @Override
    protected UsersLayoutModel initModel(BeforeEnterEvent event) {
        UsersLayoutModel viewModel = new UsersLayoutModel();

        // The model's account drives the grid, save and delete, so all of them act on the account
        // held by the current session.
        viewModel.setAccount(userService.getAccountById(sessionContext().getAccountId()));
        return viewModel;
    }

    private void newUser() {
        // The fresh DTO has no values and is wrapped as a new model, not an edit model, so the
        // editor opens it as an unsaved user.
        AccountUserEditDTO user = new AccountUserEditDTO();
        masterDetailView.setEditorModel(DetailModel.newModel(user));
    }

}
