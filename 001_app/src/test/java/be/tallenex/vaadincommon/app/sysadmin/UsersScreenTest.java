/*
 * Drives the system administrator's user editor through the browserless tester on users who are
 * created fresh for each test. Each user has its own account, an ADMIN membership in it, and a
 * known encoded password, and a second factor is added where needed. openEditor navigates by the
 * user's uuid and takes the editor from the UsersView layout. The tests act through fields,
 * buttons and dialogs. Outcomes are checked in the database through UserService, MfaService and
 * the password encoder, and in the GreenMail inbox.
 */
package be.tallenex.vaadincommon.app.sysadmin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserMfa;
import be.tallenex.vaadincommon.core.data.UserMfaRepository;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.ui.components.MessageDialog;
import be.tallenex.vaadincommon.core.ui.dialogs.SetPasswordDialog;
import be.tallenex.vaadincommon.core.views.sysadmin.users.UserEditorView;
import be.tallenex.vaadincommon.core.views.sysadmin.users.UsersView;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The system administrator's users screen — edit a user, set their password,
 * reset their second factor, and see their account memberships.
 */
class UsersScreenTest extends SysAdminBrowserlessBase {

    @Autowired
    UserMfaRepository userMfaRepository;
    @Autowired
    MfaService mfaService;
    @Autowired
    PasswordEncoder passwordEncoder;

    /**
     * The email is set to the username, which is an address, so that the editor starts from a
     * valid email. The old password is encoded with the application's encoder so that hashes can
     * be compared later.
     */
    private User newMember(Account account) {
        User user = userService.createUser("member-" + unique() + "@example.com", passwordEncoder.encode("old-password-1"));
        user.setEmail(user.getUsername());
        user = userService.saveUser(user);
        accountUserRepository.save(new AccountUser(user, account, Role.ADMIN, MembershipStatus.ACTIVE, null));
        return user;
    }

    /**
     * Each account gets a unique name, so that the editor's membership list can be checked for
     * that exact text.
     */
    private Account newAccount() {
        Account account = new Account();
        account.setName("acc-" + unique());
        return accountRepository.save(account);
    }

    private UserEditorView openEditor(User user) {
        // Navigating to the users route followed by the uuid opens the list with this user's
        // editor in its detail pane.
        UI.getCurrent().navigate(UsersView.USERS_ROUTE_TEMPLATE + "/" + user.getUuid());
        return ((UsersView) getCurrentView()).getLayout().getEditorView();
    }

    @Test
    void systemAdminEditsAUserSetsTheirPasswordAndResetsTheirSecondFactor() {
        Account account = newAccount();
        User user = newMember(account);
        // A stored secret with a confirmation time is what the test relies on to count as
        // enrolled. The reset button shown later depends on it.
        UserMfa mfa = new UserMfa();
        mfa.setUser(user);
        mfa.setEncryptedSecret("secret");
        mfa.setConfirmedAt(Instant.now());
        userMfaRepository.save(mfa);

        UserEditorView editor = openEditor(user);
        assertThat($(Span.class).withText(account.getName()).exists()).isTrue();

        // The first-name field is private to the editor and is read by reflection.
        test((TextField) ReflectionTestUtils.getField(editor, "firstNameField")).setValue("Renamed");
        test(editor.getSave()).click();
        User renamed = userService.getById(user.getId()).orElseThrow();
        assertThat(renamed.getFirstName()).isEqualTo("Renamed");
        assertThat(renamed.isLoginEnabled()).as("no active flag yet, saved unchanged").isTrue();

        editor = openEditor(user);
        // The set-password button has no id here and is recognised by its key icon.
        Button setPassword = $(Button.class).withCondition(b -> b.getIcon() != null
                && "vaadin:key".equals(b.getIcon().getElement().getAttribute("icon"))).first();
        test(setPassword).click();
        SetPasswordDialog dialog = $(SetPasswordDialog.class).first();
        List<PasswordField> fields = $(PasswordField.class, dialog).all();
        test(fields.get(0)).setValue("new-password-1");
        test(fields.get(1)).setValue("new-password-1");
        // The dialog's confirm button carries the same caption as the editor's save button.
        test($(Button.class, dialog).withText(editor.getSave().getText()).first()).click();
        // The stored hash must match the new password under the application's encoder.
        assertThat(passwordEncoder.matches("new-password-1",
                userService.getById(user.getId()).orElseThrow().getHashedPassword())).isTrue();

        // Closes the success message so that it cannot get in the way of the reset confirmation
        // that follows.
        $(MessageDialog.class).all().forEach(MessageDialog::close);
        test($(Button.class).id("mfa-reset")).click();
        test($(ConfirmDialog.class).first()).confirm();
        // After the confirmed reset, the user is no longer enrolled, the reset button disappears,
        // and a mail naming the user is sent.
        assertThat(mfaService.isEnrolled(user)).isFalse();
        assertThat($(Button.class).withId("mfa-reset").exists()).isFalse();
        assertThat(greenMail.waitForIncomingEmail(10_000, 1)).isTrue();
        assertThat(greenMail.getReceivedMessages()).anySatisfy(m ->
                assertThat(GreenMailUtil.getBody(m)).contains(user.getUsername()));
    }

    private void setPasswordThroughDialog(String password, String confirmation) {
        test($(Button.class).withCondition(b -> b.getIcon() != null
                && "vaadin:key".equals(b.getIcon().getElement().getAttribute("icon"))).first()).click();
        SetPasswordDialog dialog = $(SetPasswordDialog.class).first();
        List<PasswordField> fields = $(PasswordField.class, dialog).all();
        test(fields.get(0)).setValue(password);
        test(fields.get(1)).setValue(confirmation);
        // Clicks the dialog's last button, then closes any message and the dialog itself, so that
        // a second call of this helper starts from a freshly opened dialog.
        test($(Button.class, dialog).last()).click();
        $(MessageDialog.class).all().forEach(MessageDialog::close);
        dialog.close();
    }

    @Test
    void refusesMismatchedOrShortPasswordsAndABlankEmailAndHidesResetWithoutSecondFactor() {
        User user = newMember(newAccount());
        String hash = user.getHashedPassword();
        UserEditorView editor = openEditor(user);
        // The user has no second-factor record, so the editor does not offer the reset button.
        assertThat($(Button.class).withId("mfa-reset").exists()).isFalse();

        // A mismatch, then a password too short: both attempts must leave the stored hash
        // untouched.
        setPasswordThroughDialog("new-password-1", "new-password-2");
        setPasswordThroughDialog("short", "short");
        assertThat(userService.getById(user.getId()).orElseThrow().getHashedPassword()).isEqualTo(hash);

        // A blank email makes the whole save fail. The first-name change made alongside it is
        // therefore not stored either, and the name stays null as it was when the user was
        // created.
        test((EmailField) ReflectionTestUtils.getField(editor, "emailField")).setValue("");
        test((TextField) ReflectionTestUtils.getField(editor, "firstNameField")).setValue("Changed");
        test(editor.getSave()).click();
        assertThat(userService.getById(user.getId()).orElseThrow().getFirstName()).isNull();
    }
}
