/*
 * Tests the forced password change in the Vaadin UI. flaggedUser registers a user and saves the
 * change-required flag. Each test then signs in and navigates to HelloWorldView to see where the
 * router sends it. The first test fills the change form, then reloads the user through userService
 * to check the stored hash and the cleared flag. The second test adds a membership by SQL, so
 * account selection has to be passed before the change form appears.
 */
package be.tallenex.vaadincommon.app.signin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.views.helloworld.HelloWorldView;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.views.AccountSelectionView;
import be.tallenex.vaadincommon.core.views.security.ChangePasswordView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridTester;
import com.vaadin.flow.component.textfield.PasswordField;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * A user flagged to change the password is forwarded by PasswordChangeRequiredListener to
 * ChangePasswordView from any page (after the account selection, for a user with several
 * memberships); changing it there stores the new password and lifts the flag.
 */
class ChangePasswordTest extends SignInTestBase {

    @Autowired
    PasswordEncoder passwordEncoder;
    @Autowired
    JdbcTemplate jdbc;

    /** A registered user flagged to change the password. */
    private User flaggedUser(String prefix) throws Throwable {
        User user = registeredUser(prefix, "first-password-1");
        // The flag only counts once saveUser stores it; the caller gets back the saved user.
        user.setPasswordChangeRequired(true);
        return userService.saveUser(user);
    }

    @Test
    void flaggedUserIsForwardedToChangePasswordUntilItIsChanged() throws Throwable {
        User user = flaggedUser("change");
        String email = user.getUsername();
        signIn(email);

        UI.getCurrent().navigate(HelloWorldView.class);
        assertThat(getCurrentView()).isInstanceOf(ChangePasswordView.class);
        // The fields are used in order: current password, new password, confirmation. The test
        // depends on the view keeping that order.
        List<PasswordField> fields = $(PasswordField.class).all();
        test(fields.get(0)).setValue("first-password-1");
        test(fields.get(1)).setValue("second-password-2");
        test(fields.get(2)).setValue("second-password-2");
        // single() expects exactly one primary-themed button, which here is the submit button.
        test($(Button.class).withTheme(ButtonVariant.PRIMARY).single()).click();

        // The user is reloaded rather than reusing the object in memory, so the assertions see
        // what was stored.
        user = userService.findByUsernameIgnoreCase(email).orElseThrow();
        assertThat(passwordEncoder.matches("second-password-2", user.getHashedPassword())).isTrue();
        assertThat(user.isPasswordChangeRequired()).isFalse();
        // Navigating again shows that lifting the flag ends the forwarding.
        UI.getCurrent().navigate(HelloWorldView.class);
        assertThat(getCurrentView()).isInstanceOf(HelloWorldView.class);
    }

    @Test
    void flaggedUserWithSeveralMembershipsFirstPicksAnAccount() throws Throwable {
        User user = flaggedUser("pick");
        // The row uses account id -1 as it stands. With it the user holds two active memberships,
        // and that is what brings up account selection first.
        jdbc.update("INSERT INTO account_user (creation_date, uuid, status, account_id, user_id)"
                + " VALUES (NOW(6), UUID(), 'ACTIVE', -1, ?)", user.getId());
        signIn(user.getUsername());

        UI.getCurrent().navigate(HelloWorldView.class);
        assertThat(getCurrentView()).isInstanceOf(AccountSelectionView.class);
        GridTester<Grid<Object>, Object> accounts = test($(Grid.class).single());
        // The System row is skipped: if row 0 reads System, row 1 is clicked; otherwise row 0 is
        // clicked.
        accounts.clickRow(accounts.getCellText(0, 0).equals("System") ? 1 : 0);
        // A new UI is opened after the pick, before the next navigation is checked.
        reopenUi();
        UI.getCurrent().navigate(HelloWorldView.class);
        assertThat(getCurrentView()).isInstanceOf(ChangePasswordView.class);
    }
}
