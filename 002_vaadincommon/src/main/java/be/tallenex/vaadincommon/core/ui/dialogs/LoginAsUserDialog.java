/*
 * Lists the account's active members, minus the current user, in a grid that a text field filters
 * in memory, and switches the session to the chosen member. The constructor must build the content
 * before calling loadUsers, because loadUsers fills the grid that initContent creates. allUsers is
 * loaded once and is the shared source that every filter pass narrows. A double-click on a row or
 * the confirm button ends in impersonate. impersonate calls loginAs and then reloads the page. If
 * loginAs throws, an error notification appears and the dialog stays open.
 */
package be.tallenex.vaadincommon.core.ui.dialogs;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.AuthenticationService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveButton;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveDialog;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * Picker that lists the active members of an account (excluding the current user) and lets the
 * caller log in as one of them via {@link AuthenticationService#loginAs(String)}. After the
 * switch the browser is reloaded at "/" so the UI is rebuilt from the new session state.
 */
public class LoginAsUserDialog extends ResponsiveDialog {

    private final UserService userService;
    private final AuthenticationService authenticationService;
    /**
     * Scopes the member query, while currentUserId is the one user dropped from the list.
     */
    private final Long currentAccountId;
    private final Long currentUserId;

    private ResponsiveGrid<AccountUser> grid;
    private VerticalLayout content;
    private Button cancel;
    private TextField filterField;
    /**
     * Full sorted list. applyFilter always filters this list, not the grid's current items, so
     * shortening or clearing the filter brings hidden rows back.
     */
    private List<AccountUser> allUsers;

    public LoginAsUserDialog(UserService userService,
                             AuthenticationService authenticationService,
                             Long currentAccountId,
                             Long currentUserId) {
        super(Translations.translate("login-as-user.title"));
        this.userService = userService;
        this.authenticationService = authenticationService;
        this.currentAccountId = currentAccountId;
        this.currentUserId = currentUserId;
        setContentWidth(600);

        initContent();
        initFooter();
        loadUsers();
    }

    private void initContent() {
        content = new VerticalLayout();
        content.setPadding(false);
        content.setSpacing(true);

        filterField = new TextField();
        filterField.setPlaceholder(Translations.translate("login-as-user.filter-placeholder"));
        filterField.setClearButtonVisible(true);
        // With LAZY mode the filter runs after typing pauses rather than on every keystroke.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setWidthFull();
        filterField.addValueChangeListener(e -> applyFilter(e.getValue()));

        grid = new ResponsiveGrid<>(AccountUser.class, false);
        grid.addColumn((AccountUser au) -> displayName(au.getUser()))
                .setHeader(Translations.translate("login-as-user.column.name"))
                .setAutoWidth(true);
        grid.addColumn((AccountUser au) -> au.getUser().getUsername())
                .setHeader(Translations.translate("login-as-user.column.username"))
                .setAutoWidth(true);
        grid.addColumn((AccountUser au) -> au.getUser().getEmail())
                .setHeader(Translations.translate("login-as-user.column.email"))
                .setAutoWidth(true);
        grid.enableMobileCards();
        // A double-click impersonates that row at once, without the confirm button's selection
        // check.
        grid.addItemDoubleClickListener(e -> impersonate(e.getItem()));

        content.add(filterField, grid);
        setContent(content);
    }

    private void initFooter() {
        cancel = new Button(Translations.translate("button.cancel"), e -> close());

        Button loginAs = new ResponsiveButton(VaadinIcon.SIGN_IN.create(),
                Translations.translate("login-as-user.confirm"));
        loginAs.addClickListener(e -> {
            // This is null when no row is selected, so the user gets a short notification instead
            // of a login.
            AccountUser selected = grid.asSingleSelect().getValue();
            if (selected == null) {
                Notification.show(
                        Translations.translate("login-as-user.select-first"),
                        3000, Notification.Position.MIDDLE);
                return;
            }
            impersonate(selected);
        });
        loginAs.addThemeVariants(ButtonVariant.PRIMARY);

        addRightFooterComponent(cancel);
        addRightFooterComponent(loginAs);
    }

    @Override
    public void onResize(boolean smallDevice) {
        super.onResize(smallDevice);
        if (grid == null) return;
        cancel.setVisible(!smallDevice);

        // On small devices the content fills the dialog and the grid flexes into the remaining
        // height. On larger ones the grid has a fixed height of 400px and the content takes its
        // natural height.
        if (smallDevice) {
            content.setSizeFull();
            content.setFlexGrow(1, grid);
            grid.setHeight(null);
        } else {
            content.setHeight(null);
            content.setFlexGrow(0, grid);
            grid.setHeight("400px");
        }
    }

    /**
     * Loads every {@link MembershipStatus#ACTIVE} membership of the account at once, sorted by
     * display name, so that {@link #applyFilter(String)} can match in memory.
     */
    private void loadUsers() {
        // Requests a single page of Integer.MAX_VALUE rows so the whole membership comes back at
        // once. Members that are not ACTIVE are fetched and then dropped in memory.
        Page<AccountUser> page = userService.getAccountUsers(currentAccountId, null,
                PageRequest.of(0, Integer.MAX_VALUE));
        allUsers = page.getContent().stream()
                .filter(au -> au.getStatus() == MembershipStatus.ACTIVE)
                .filter(au -> au.getUser() != null && !au.getUser().getId().equals(currentUserId))
                .sorted(Comparator.comparing(au -> displayName(au.getUser()).toLowerCase(Locale.ROOT)))
                .toList();
        grid.setItems(allUsers);
    }

    private void applyFilter(String filter) {
        // A null filter, or the empty string the clear button sets, shows the full list.
        if (filter == null || filter.isBlank()) {
            grid.setItems(allUsers);
            return;
        }
        // The needle is lowercased once and each haystack in contains, so the match ignores case:
        // "SMI" matches "John Smith".
        String needle = filter.toLowerCase(Locale.ROOT);
        grid.setItems(allUsers.stream().filter(au -> matches(au, needle)).toList());
    }

    private boolean matches(AccountUser au, String needle) {
        User u = au.getUser();
        if (u == null) return false;
        // Matches the raw full name, not displayName. A user with a blank full name is still found
        // by username or email.
        return contains(u.getFullName(), needle)
                || contains(u.getUsername(), needle)
                || contains(u.getEmail(), needle);
    }

    private boolean contains(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Gives the full name unless it is null or blank, otherwise the username, and "" for a null
     * user. This keeps the sort key in loadUsers non-null.
     */
    private String displayName(User user) {
        if (user == null) return "";
        String full = user.getFullName();
        return full != null && !full.isBlank() ? full : user.getUsername();
    }

    private void impersonate(AccountUser target) {
        try {
            // The switch is by username. close and the reload run only if loginAs returns
            // normally. The exception's message goes into the translated error text.
            authenticationService.loginAs(target.getUser().getUsername());
            close();
            // Hard reload from the root so the whole UI is rebuilt for the new principal.
            UI.getCurrent().getPage().setLocation("/");
        } catch (Exception ex) {
            Notification notification = Notification.show(
                    Translations.translate("login-as-user.error", ex.getMessage()),
                    4000, Notification.Position.MIDDLE);
            notification.addThemeVariants(NotificationVariant.ERROR);
        }
    }
}
