/*
 * Lists users in a searchable grid in a split master-detail layout and opens a selected user in
 * the single UserEditorView. The grid fetches its rows page by page from UserService using the
 * search text. onBeforeEnter uses the UUID segment of the route to open or close the detail pane.
 * Saving checks that username and email are present before UserService persists the user. Deleting
 * is always refused.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.users;

import be.tallenex.vaadincommon.core.config.FeatureConfig;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.services.UserManagementService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.ui.components.DeleteEvent;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.SaveEvent;
import be.tallenex.vaadincommon.core.ui.components.SaveException;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.Filter;
import be.tallenex.vaadincommon.core.views.crud.MasterDetailLayout;
import be.tallenex.vaadincommon.core.views.crud.MasterDetailLayoutType;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.BeforeEnterEvent;

import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.domain.Pageable;

import static be.tallenex.vaadincommon.core.i18n.Translations.translate;

public class UsersLayout extends MasterDetailLayout<UserEditorView, UsersLayoutModel, User, User> {

    private final UserService userService;
    private final FeatureConfig featureConfig;

    public UsersLayout(ViewRoute viewRouteTemplate,
                       UserService userService,
                       FeatureConfig featureConfig,
                       UserManagementService userManagementService,
                       MfaService mfaService,
                       AuthenticatedUser authenticatedUser) {
        // The editor is created once and handed to the parent. createEditorView later returns that
        // same instance, so every user shown reuses one form.
        super(new UserEditorView(userManagementService, mfaService, authenticatedUser));
        this.userService = userService;
        this.featureConfig = featureConfig;

        // init sets up the route, the entity type, the split layout and the search placeholder.
        // The save and delete handlers are registered only after this call.
        init(viewRouteTemplate,
                User.class,
                MasterDetailLayoutType.SPLIT,
                MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration()
                        .withHeader(MasterDetailWithDetailsConfiguration.HeaderConfiguration.headerConfiguration()
                                .withSearchFieldConfiguration(MasterDetailWithDetailsConfiguration.SearchFieldConfiguration.searchFieldConfiguration()
                                        .withPlaceholder(translate("users.find", "Find users")))));
        
        setDeleteHandler(this::deleteUser);
        setSaveHandler(this::saveUser);        
    }

    private void saveUser(SaveEvent<User> event) throws SaveException {
        User user = event.getValue();
        // Validate required fields
        if (user.getUsername() == null || user.getUsername().trim().isEmpty()) {
            throw new SaveException(translate("user.error.username-required", "Username is required"));
        }
        if (user.getEmail() == null || user.getEmail().trim().isEmpty()) {
            throw new SaveException(translate("user.error.email-required", "Email is required"));
        }

        // Save the user
        userService.save(user);

        // The success toast stays for 3000 ms in the bottom-start corner. It is reached only if
        // save returns normally.
        Notification.show(
                translate("user.saved", "User updated successfully"),
                3000,
                Notification.Position.BOTTOM_START
        ).addThemeVariants(NotificationVariant.SUCCESS);

    }

    private void deleteUser(DeleteEvent<User> event) throws DeleteException {
        // Every delete request ends here with a translated DeleteException, so no user can be
        // removed from this layout.
        throw new DeleteException(translate("user.error.cannot-delete",
                "Users cannot be deleted from this view"));

    }

    @Override
    protected UsersLayoutModel initModel(BeforeEnterEvent event) {
        // The model has no fields, so each navigation just gets a fresh empty instance.
        var model = new UsersLayoutModel();
        return model;
    }

    @Override
    protected void onBeforeEnter(String userUuid, BeforeEnterEvent event) {
        // A UUID that matches no user changes nothing: the detail pane keeps its current state.
        // Without a UUID the pane is closed.
        if (userUuid != null) {
            final Optional<User> user = userService.getByUuid(userUuid);
            user.ifPresent(u -> this.showDetail(DetailModel.editModel(u)));
        } else {
            this.hideDetail();
        }
    }

    @Override
    public UserEditorView createEditorView() {
        // Returns the instance passed to the parent constructor rather than building a new one.
        return getEditorView();
    }

    @Override
    public void initializeGridColumns(ResponsiveGrid<User> grid) {
        grid.addColumn(User::getUsername)
                .setHeader(translate("user.field.username", "Username"))
                .setSortable(true)
                .setAutoWidth(true)
                .setFlexGrow(1);

        grid.addColumn(User::getFirstName)
                .setHeader(translate("user.field.first-name", "First Name"))
                .setSortable(true)
                .setAutoWidth(true);

        grid.addColumn(User::getLastName)
                .setHeader(translate("user.field.last-name", "Last Name"))
                .setSortable(true)
                .setAutoWidth(true);

        grid.addColumn(User::getEmail)
                .setHeader(translate("user.field.email", "Email"))
                .setSortable(true)
                .setAutoWidth(true);

        // The status column follows User.isLoginEnabled, the same rule the editor uses for a null
        // active flag, and shows a green or red badge.
        grid.addColumn(new ComponentRenderer<Span, User>(user -> {
                    var badge = new Span(user.isLoginEnabled() ? translate("user.status.active", "Active") : translate("user.status.inactive", "Inactive"));
                    badge.getElement().getThemeList().add("badge");
                    if (user.isLoginEnabled()) {
                        badge.getElement().getThemeList().add("success");
                    } else {
                        badge.getElement().getThemeList().add("error");
                    }
                    return badge;
                }))
                .setHeader(translate("user.field.status", "Status"))
                .setAutoWidth(true);

        grid.addColumn(new ComponentRenderer<Span, User>(user -> {
                    // Only system administrators get a badge. Everyone else gets an empty span so
                    // the cell still renders.
                    if (user != null && user.isSystemAdmin()) {
                        var badge = new Span(translate("user.role.system-admin", "System Admin"));
                        badge.getElement().getThemeList().add("badge");
                        badge.getElement().getThemeList().add("contrast");
                        return badge;
                    }
                    return new Span("");
                }))
                .setHeader(translate("user.field.role", "Role"))
                .setAutoWidth(true);

    }

    @Override
    protected Stream<User> queryGridItems(Filter filter, Pageable of) {
        // The search text and the grid's paging and sorting are passed straight to UserService,
        // which does the filtering.
        return this.userService.getUsers(filter.getSearchText(), of).stream();
    }

    @Override
    protected User getGridItemByUuid(String uuid) {
        // An unknown UUID makes orElseThrow throw NoSuchElementException instead of returning
        // null.
        return this.userService.getByUuid(uuid).orElseThrow();
    }

    @Override
    public User mapToEditDto(User overviewDto) {
        // User entities can be edited directly without mapping
        return overviewDto;
    }

}
