package be.tallenex.vaadincommon.core.views;

import be.tallenex.vaadincommon.core.ApplicationContext;
import be.tallenex.vaadincommon.core.branding.BrandingResolver;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.security.SystemAccountAllowed;
import be.tallenex.vaadincommon.core.services.AuthenticationService;
import be.tallenex.vaadincommon.core.services.UserService;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Shown to a signed-in user who belongs to several accounts, so they can pick
 * which account to work in. A user belonging to a single account is routed
 * straight in and never sees this view; a user with no accounts is sent to the
 * {@code ""} route. {@link #beforeEnter} does the routing.
 */
@Route("select-account")
@PermitAll
@SystemAccountAllowed
public class AccountSelectionView extends EmptyViewWithCentralComponent implements BeforeEnterObserver {

    private final AuthenticationService authenticationService;
    private final AuthenticatedUser authenticatedUser;
    private final UserService userService;

    private List<AccountUser> memberships;
    /**
     * Assigned only in createComponent; beforeEnter reaches setItems only with two or more
     * memberships and needs the grid to exist by then.
     */
    private Grid<AccountUser> grid;

    public AccountSelectionView(AuthenticationService authenticationService, AuthenticatedUser authenticatedUser, UserService userService,
                                ApplicationContext applicationContext, BrandingResolver brandingResolver) {
        super(brandingResolver.resolveName(), applicationContext.getSubTitle(), brandingResolver.resolveIcon());

        this.authenticationService = authenticationService;
        this.authenticatedUser = authenticatedUser;
        this.userService = userService;
        addClassName("vc-account-selection");
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        Optional<User> userOpt = authenticationService.get();
        if (userOpt.isEmpty()) {
            // Not resolvable to a user: sign out rather than render a broken selection page.
            authenticatedUser.logout();
            return;
        }

        User user = userOpt.get();
        // May be null; treated the same as an empty list below.
        memberships = userService.getActiveMemberships(user.getId());

        if (memberships == null || memberships.isEmpty()) {
            // No accounts: reset to the default entry, leaving access control to route from there.
            event.rerouteTo("");
            return;
        }

        // A single membership is selected automatically before rerouting, so the "" route sees an
        // account already chosen.
        if (memberships.size() == 1) {
            authenticationService.setSelectedAccount(memberships.get(0).getAccount().getId());
            event.rerouteTo("");
            return;
        }

        grid.setItems(alphabetical(memberships));
    }

    /** Orders memberships by account name, ascending and case-insensitive. */
    static List<AccountUser> alphabetical(List<AccountUser> memberships) {
        // Accounts with a null name sort after all named ones. The result is unmodifiable.
        return memberships.stream()
                .sorted(Comparator.comparing(m -> m.getAccount().getName(), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                .toList();
    }

    @Override
    public VerticalLayout createComponent() {
        // false: no columns are generated from bean properties; only the one added below is shown.
        grid = new Grid<>(AccountUser.class, false);
        grid.addColumn((ValueProvider<AccountUser, String>) membership -> membership.getAccount().getName()).setHeader("Account");
        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<AccountUser>>) e -> {
            authenticationService.setSelectedAccount(e.getItem().getAccount().getId());
            // setLocation reloads the browser page rather than routing inside the UI, so the whole
            // UI is rebuilt for the newly selected account.
            getUI().ifPresent(ui -> ui.getPage().setLocation("/"));
        });

        VerticalLayout layout = new VerticalLayout(grid);
        layout.setSizeFull();
        return layout;
    }
}
