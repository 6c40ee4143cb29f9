/*
 * Builds the split master-detail screen for the members of the session's account: a filtered,
 * searchable grid of members beside a detail editor that opens by route, row or the new button.
 * The constructor assembles the header, passes it to init, then registers save and delete
 * handlers. Those handlers send the edited DTO, the account id from the model and the session user
 * id to UserService. initModel loads the session account and primes the editor with it; grid
 * queries, save, delete, new and the link dialog all read that account from the model. Grid cells
 * show membership status, a login-block badge with an unblock button from LoginAttemptService, and
 * sorted badges of group and role names.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.accountusers;

import be.tallenex.vaadincommon.core.config.FeatureConfig;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.dto.AccountUserEditDTO;
import be.tallenex.vaadincommon.core.dto.AccountUserOverviewDTO;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.LoginAttemptService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.ui.components.ComponentProvider;
import be.tallenex.vaadincommon.core.ui.components.DeleteEvent;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.SaveEvent;
import be.tallenex.vaadincommon.core.ui.components.SaveException;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.ButtonConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.FilterButtonConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.FilterFieldConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.HeaderConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.MasterDetailWithDetailsConfiguration.SearchFieldConfiguration;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.filter.FilterFieldType;
import be.tallenex.vaadincommon.core.util.NameOrder;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.Filter;
import be.tallenex.vaadincommon.core.views.crud.MasterDetailLayout;
import be.tallenex.vaadincommon.core.views.crud.MasterDetailLayoutType;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrderBuilder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.vaadin.lineawesome.LineAwesomeIcon;

import static be.tallenex.vaadincommon.core.session.SessionContext.sessionContext;

public class AccountUsersLayout
    extends MasterDetailLayout<AccountUserEditorView, AccountUserLayoutModel, AccountUserOverviewDTO, AccountUserEditDTO>
{
    protected final UserService userService;

    private final FeatureConfig featureConfig;

    private final LoginAttemptService loginAttemptService;

    public AccountUsersLayout(
        ViewRoute viewRoute,
        UserService userService,
        FeatureConfig featureConfig,
        LoginAttemptService loginAttemptService,
        AccountUserEditorView editorView)
    {
        super(editorView);
        this.userService = userService;
        this.featureConfig = featureConfig;
        this.loginAttemptService = loginAttemptService;

        // The filter button holds one boolean field named "active" that defaults to true, so the
        // grid first shows only rows matching that filter. queryGridItems reads the same field
        // name, so both strings must change together.
        HeaderConfiguration headerConfiguration =
            HeaderConfiguration.headerConfiguration()
                .withFilterButtonConfiguration(
                    FilterButtonConfiguration.filterButtonConfiguration()
                        .withAllColumns(false)
                        .withIcon(LineAwesomeIcon.FILTER_SOLID.create())
                        .withFilterField(
                            FilterFieldConfiguration.filterFieldConfiguration()
                                .withFieldName("active")
                                .withLabel(Translations.translate("field.active"))
                                .withType(FilterFieldType.BOOLEAN)
                                .withDefaultValue(true)
                    )
                )
                .withNewButtonConfiguration(
                    ButtonConfiguration.buttonConfiguration()
                        .withIcon(LineAwesomeIcon.PLUS_SOLID.create())
                        .withTitle(Translations.translate("users.button.new"))
                        .withClickListener(e -> newUser())
                )
                .withSearchFieldConfiguration(
                    SearchFieldConfiguration.searchFieldConfiguration()
                        .withPlaceholder(Translations.translate("users.search.placeholder"))
                );

        // The role is checked once, while the layout is built, so the link button reflects the
        // session's role at that moment and is not re-evaluated later.
        if (sessionContext().isSystemAdmin())
        {
            // Only system administrators may link an existing user to this account.
            Button linkExistingUserButton = new Button(Translations.translate("accountusers.link.existing.user.button"));
            linkExistingUserButton.addThemeVariants(ButtonVariant.TERTIARY);
            linkExistingUserButton.addClickListener(e -> openLinkExistingUserDialog());
            headerConfiguration.withComponent(linkExistingUserButton);
        }

        // init runs only after the header is complete, because the link button may still be added
        // to headerConfiguration above.
        init(
            viewRoute,
            AccountUserOverviewDTO.class,
            MasterDetailLayoutType.SPLIT,
            MasterDetailWithDetailsConfiguration.masterDetailWithDetailsConfiguration()
                .withHeader(headerConfiguration)
        );
        // SaveException and DeleteException thrown by UserService are not caught in these
        // handlers; they reach whatever fires the save or delete event.
        setDeleteHandler(this::deleteUser);
        setSaveHandler(this::saveUser);
    }

    private void openLinkExistingUserDialog()
    {
        // The dialog opens only when the session user is found; if getById is empty the click does
        // nothing. refreshGrid is handed to the dialog as a callback so it can reload the grid.
        userService.getById(sessionContext().getUserId()).ifPresent(currentUser ->
        {
            LinkExistingUserDialog dialog = new LinkExistingUserDialog(
                userService,
                getModel().getAccount(),
                currentUser,
                this::refreshGrid
            );
            dialog.open();
        });
    }

    private void saveUser(SaveEvent<AccountUserEditDTO> event) throws SaveException
    {
        userService.save(event.getValue(), getModel().getAccount().getId(), sessionContext().getUserId());
        // Reached only when save returned without throwing, so the notice never follows a failed
        // save.
        Notification.show(getTranslation("user.saved"));
    }

    private void deleteUser(DeleteEvent<AccountUserEditDTO> event) throws DeleteException
    {
        // Unlike saveUser, no notification is shown after removal.
        userService.removeMember(event.getValue().getId(), getModel().getAccount().getId(), sessionContext().getUserId());
    }

    @Override
    protected AccountUserOverviewDTO getGridItemByUuid(String uuid)
    {
        return userService.getAccountUserOverviewDTOByUuid(uuid);
    }

    @Override
    public void initializeGridColumns(ResponsiveGrid<AccountUserOverviewDTO> grid)
    {
        // Sort properties are paths prefixed with "user." and travel inside the Pageable to the
        // service query. The status and badge columns set none and are not sortable.
        Grid.Column<AccountUserOverviewDTO> firstNameColumn = grid.addColumn(AccountUserOverviewDTO::getFirstName)
            .setFlexGrow(0).setAutoWidth(true)
            .setHeader(Translations.translate("user.field.first-name"))
            .setSortable(true).setSortProperty("user.firstName");
        Grid.Column<AccountUserOverviewDTO> lastNameColumn = grid.addColumn(AccountUserOverviewDTO::getLastName)
            .setFlexGrow(0).setAutoWidth(true)
            .setHeader(Translations.translate("user.field.last-name"))
            .setSortable(true).setSortProperty("user.lastName");
        grid.addColumn(AccountUserOverviewDTO::getPhone)
            .setFlexGrow(0).setAutoWidth(true)
            .setHeader(Translations.translate("user.field.phone"))
            .setSortable(true).setSortProperty("user.phone");
        grid.addColumn(AccountUserOverviewDTO::getEmail)
            .setFlexGrow(0).setAutoWidth(true)
            .setHeader(Translations.translate("user.field.email"))
            .setSortable(true).setSortProperty("user.email");
        grid.addColumn(AccountUserOverviewDTO::getUsername)
            .setFlexGrow(0).setAutoWidth(true)
            .setHeader(Translations.translate("user.field.username"))
            .setSortable(true).setSortProperty("user.username");
        // The cast picks the component-rendering addColumn overload, so each cell shows the layout
        // that statusCell builds.
        grid.addColumn((ComponentProvider<AccountUserOverviewDTO>) this::statusCell)
            .setFlexGrow(0).setAutoWidth(true)
            .setHeader(Translations.translate("user.field.status"));
        // rolesBadgeContainer returns null for a null or empty set, so members without groups or
        // roles get no component in these cells.
        grid.addResponsiveComponentColumn(
                user -> rolesBadgeContainer(user.getGroupNames()))
            .setFlexGrow(1)
            .setHeader(Translations.translate("account_user.groups"));
        grid.addResponsiveComponentColumn(
                user -> rolesBadgeContainer(user.getEffectiveAccountRoleNames()))
            .setFlexGrow(1)
            .setHeader(Translations.translate("account_user.effective-roles"));
        // Default order is first name, then last name, both ascending; withIgnoreCaseSort later
        // makes them case-insensitive.
        grid.sort(new GridSortOrderBuilder<AccountUserOverviewDTO>().thenAsc(firstNameColumn).thenAsc(lastNameColumn).build());
    }

    @Override
    protected Stream<AccountUserOverviewDTO> queryGridItems(Filter filter, Pageable pageable)
    {
        return userService.getAccountUserOverviewDTOs(
            getModel().getAccount().getId(),
            filter.getSearchText(),
            filter.getBoolean("active"),
            withIgnoreCaseSort(pageable)
        ).stream();
    }

    /**
     * Rewrites every sort order to ignore case while keeping page number and size. For example,
     * lastName ASC on page 2 with size 50 becomes page 2, size 50, lastName ASC ignoring case, so
     * "de Smet" and "De Smet" sort together. An unsorted request is returned unchanged because
     * there is nothing to rewrite.
     */
    private static Pageable withIgnoreCaseSort(Pageable pageable)
    {
        if (pageable.getSort().isUnsorted()) return pageable;
        Sort ignoreCase = Sort.by(pageable.getSort().stream()
            .map(Sort.Order::ignoreCase)
            .collect(Collectors.toList()));
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), ignoreCase);
    }

    @Override
    public AccountUserEditDTO mapToEditDto(AccountUserOverviewDTO overviewDto)
    {
        // The edit DTO is reloaded from the service by id rather than built from the grid row.
        return userService.getAccountUserEditDTOById(overviewDto.getId());
    }

    @Override
    public void onBeforeEnter(String userUuid, BeforeEnterEvent event)
    {
        // A null uuid means the route has no detail segment, so the detail pane is closed.
        if (userUuid != null)
        {
            // A system admin may open any user by uuid. Other users are limited to the session
            // account, so another account's uuid yields empty and nothing is shown.
            Optional<AccountUserEditDTO> member = sessionContext().isSystemAdmin()
                ? userService.getAccountUserEditDTOByUuid(userUuid)
                : userService.getAccountUserEditDTOByUuid(userUuid, sessionContext().getAccountId());
            member.ifPresent(accountUserEditDTO -> showDetail(DetailModel.editModel(accountUserEditDTO)));
        }
        else
        {
            hideDetail();
        }
    }

    @Override
    protected AccountUserLayoutModel initModel(BeforeEnterEvent event)
    {
        AccountUserLayoutModel viewModel = new AccountUserLayoutModel();
        viewModel.setAccount(userService.getAccountById(sessionContext().getAccountId()));
        // The editor receives the account here, before any detail can be shown.
        getEditorView().initForAccount(viewModel.getAccount());
        return viewModel;
    }

    private HorizontalLayout statusCell(AccountUserOverviewDTO user)
    {
        HorizontalLayout cell = new HorizontalLayout(statusBadge(user.getStatus()));
        cell.setSpacing(true);
        cell.setPadding(false);
        cell.setAlignItems(FlexComponent.Alignment.CENTER);
        // Queried for each rendered row by username. Only whether a block exists matters; the
        // returned instant is never displayed.
        Optional<Instant> blockedUntil = loginAttemptService.usernameBlockedUntil(user.getUsername());
        blockedUntil.ifPresent(until ->
        {
            Span blocked = new Span(Translations.translate("user.status.login-blocked"));
            blocked.getElement().getThemeList().add("badge");
            blocked.getElement().getThemeList().add("warning");
            Button unblock = new Button(LineAwesomeIcon.UNLOCK_SOLID.create(), click ->
            {
                loginAttemptService.unblock(user.getUsername());
                Notification.show(Translations.translate("user.login-unblocked"));
                // Refreshing re-renders the cell, so the block badge and button disappear once the
                // username is unblocked.
                refreshGrid();
            });
            unblock.setTooltipText(Translations.translate("user.button.unblock-login"));
            unblock.setAriaLabel(Translations.translate("user.button.unblock-login"));
            unblock.addThemeVariants(ButtonVariant.TERTIARY, ButtonVariant.SMALL);
            cell.add(blocked, unblock);
        });
        return cell;
    }

    private Span statusBadge(MembershipStatus status)
    {
        // Any status other than ACTIVE, null included, gets the inactive text and error theme.
        boolean active = status == MembershipStatus.ACTIVE;
        Span badge = new Span(active ? Translations.translate("user.status.active") : Translations.translate("user.status.inactive"));
        badge.getElement().getThemeList().add("badge");
        badge.getElement().getThemeList().add(active ? "success" : "error");
        return badge;
    }

    private Div rolesBadgeContainer(Set<String> names)
    {
        // Returns null rather than an empty container, so the cell stays blank.
        if (names == null || names.isEmpty()) return null;
        Div container = new Div();
        container.getStyle()
            .set("display", "flex")
            .set("flex-wrap", "wrap")
            .set("gap", "4px")
            .set("padding", "4px 0");
        // Names are used directly as their own sort key.
        names.stream().sorted(NameOrder.byName(Function.identity())).forEach(name ->
        {
            Span badge = new Span(name);
            badge.getElement().getThemeList().add("badge contrast pill");
            container.add(badge);
        });
        return container;
    }

    private void newUser()
    {
        try
        {
            // Refuse a new member when the account has no free seat left.
            userService.assertSeatAvailable(getModel().getAccount().getId());
        }
        catch (SaveException e)
        {
            // The message stays for 5000 ms in the middle of the screen, and the method returns
            // without opening a detail.
            var notification = Notification.show(e.getMessage(), 5000, Notification.Position.MIDDLE);
            notification.addThemeVariants(NotificationVariant.ERROR);
            return;
        }
        // An empty DTO opened as a new model, so saving it goes through saveUser for the model's
        // account.
        AccountUserEditDTO user = new AccountUserEditDTO();
        showDetail(DetailModel.newModel(user));
    }
}
