/*
 * Registers a user, which gives that user an own account, then adds a second membership with
 * SYSTEM_ADMIN on account -1 through SQL. After sign-in the user is held at the account selection
 * grid and picks the system account's row. The test then checks in a new UI that the session is on
 * account -1 as a system admin, and that loading the user again yields ROLE_SYSTEM_ADMIN directly.
 */
package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.views.helloworld.HelloWorldView;
import be.tallenex.vaadincommon.core.security.CommonUserDetailsService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.views.AccountSelectionView;
import be.tallenex.vaadincommon.core.views.sysadmin.configuration.MultiScopeConfigurationView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridTester;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A user with two memberships (an own account, and SYSTEM_ADMIN on the system account -1,
 * granted with the README's SQL) is held at select-account; choosing the system account opens its
 * views and is remembered for the next sign-in.
 */
class AccountSelectionTest extends SignInTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void userWithSeveralMembershipsSelectsTheSystemAccount() throws Throwable {
        String email = uniqueEmail("select");
        userManagementService.registerUser(email, "select-password-1");
        // The README's statements that make an existing user a system administrator.
        jdbc.update("INSERT INTO account_user (creation_date, uuid, status, account_id, user_id)"
                + " SELECT NOW(6), UUID(), 'ACTIVE', -1, id FROM users WHERE username = ?", email);
        // Must run after the insert above, because it finds that membership row by account -1 and
        // the user's id to attach the SYSTEM_ADMIN role.
        jdbc.update("INSERT INTO account_user_roles (account_user_id, roles)"
                + " SELECT id, 'SYSTEM_ADMIN' FROM account_user"
                + " WHERE account_id = -1 AND user_id = (SELECT id FROM users WHERE username = ?)", email);

        // With two memberships, the sign-in carries only the pending-selection authority and none
        // of either account's roles.
        assertThat(signIn(email).getAuthorities()).extracting(Object::toString)
                .containsExactly(CommonUserDetailsService.ROLE_PENDING_ACCOUNT_SELECTION);
        UI.getCurrent().navigate(HelloWorldView.class);
        // While the selection is pending, navigating to an ordinary view ends on the selection
        // view instead.
        assertThat(getCurrentView()).isInstanceOf(AccountSelectionView.class);
        GridTester<Grid<Object>, Object> accounts = test($(Grid.class).single());
        assertThat(accounts.size()).isEqualTo(2);
        // The test does not rely on row order: it clicks the row whose first cell reads "System".
        accounts.clickRow(accounts.getCellText(0, 0).equals("System") ? 0 : 1);

        // The choice is checked in a new UI, as after a reload.
        reopenUi();
        UI.getCurrent().navigate(MultiScopeConfigurationView.class);
        assertThat(getCurrentView()).isInstanceOf(MultiScopeConfigurationView.class);
        assertThat(SessionContext.sessionContext().getAccountId()).isEqualTo(-1L);
        assertThat(SessionContext.sessionContext().isSystemAdmin()).isTrue();
        // Loading the user again, as the next sign-in does, gives ROLE_SYSTEM_ADMIN without a
        // pending selection, which shows the chosen account was remembered.
        assertThat(userDetailsService.loadUserByUsername(email).getAuthorities()).extracting(Object::toString)
                .contains("ROLE_SYSTEM_ADMIN");
    }
}
