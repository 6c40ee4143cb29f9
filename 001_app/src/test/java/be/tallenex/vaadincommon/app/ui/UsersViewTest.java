/*
 * Exercises the members screen in two roles: an account admin in UsersView, and a system admin in
 * AccountUsersView reached through the account's uuid. Each test first adds a second member
 * through addMember, so the grid holds two rows: the admin and that member. It then opens the
 * member's edit route directly by uuid rather than by clicking a row. Outcomes are checked in the
 * repository or service as well as in the grid.
 */
package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.dto.AccountUserEditDTO;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.views.sysadmin.accounts.AccountUsersView;
import be.tallenex.vaadincommon.core.views.usermanagement.users.UsersView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The users screen of usermanagement/users lists the session account's members and removes a
 * member's membership; the system administrator's AccountUsersView reuses it for the account in its
 * path and saves a member's name there.
 */
class UsersViewTest extends SignedInBrowserlessTest {

    /**
     * Saves a new active USER member of the admin's account, using one unique address as both
     * username and email, and passes the account id and the admin's user id. The returned DTO
     * carries the uuid and id that the tests use for the edit route and the lookups.
     */
    private AccountUserEditDTO addMember(AccountUser admin, String firstName) throws Exception {
        String email = uniqueEmail("member");
        AccountUserEditDTO dto = new AccountUserEditDTO();
        dto.setUsername(email);
        dto.setEmail(email);
        dto.setFirstName(firstName);
        dto.setRoles(Set.of(Role.USER));
        dto.setActive(true);
        return userService.save(dto, admin.getAccount().getId(), admin.getUser().getId());
    }

    /**
     * The query on the raw ResponsiveGrid class is cast to Object rows, hence the suppressed
     * unchecked warning. The grid is looked up anew on each call.
     */
    @SuppressWarnings("unchecked")
    private ResponsiveGrid<Object> grid() {
        return $(ResponsiveGrid.class).single();
    }

    @Test
    void accountAdminListsTheMembersAndRemovesOne() throws Exception {
        AccountUser admin = signInAsAccountAdmin();
        AccountUserEditDTO member = addMember(admin, "Leaving");
        navigate(UsersView.class);
        // Two rows: the signed-in admin and the member just added.
        assertThat(test(grid()).size()).isEqualTo(2);
        // the card a small screen shows for a row (the renderer of the grid's mobile column) labels the username
        @SuppressWarnings("unchecked")
        var card = (ComponentRenderer<Component, Object>) grid().getMobileColumn().getRenderer();
        // Renders the first row into its mobile card and reads all of its nested text. The only
        // check is that the translated username label, followed by ": ", appears in it.
        assertThat(card.createComponent(test(grid()).getRow(0)).getElement().getTextRecursively())
                .contains(Translations.translate("user.username") + ": ");

        // Opens the member's editor by route: the view's route template, then the member uuid,
        // then /edit.
        UI.getCurrent().navigate(UsersView.USERS_ROUTE_TEMPLATE + "/" + member.getUuid() + "/edit");
        test($(Button.class).withText(Translations.translate("view.delete")).single()).click();
        // The click only opens a confirm dialog; the delete goes through once the dialog is
        // confirmed.
        test($(ConfirmDialog.class).single()).confirm();

        // The member's row is gone while the admin's stays, and the grid shrinks to one row.
        assertThat(accountUserRepository.findById(member.getId())).isEmpty();
        assertThat(accountUserRepository.findById(admin.getId())).isPresent();
        assertThat(test(grid()).size()).isEqualTo(1);
    }

    @Test
    void systemAdminEditsAMemberOfTheAccountInThePath() throws Exception {
        AccountUser accountAdmin = signInAsAccountAdmin();
        AccountUserEditDTO member = addMember(accountAdmin, "Old");
        // The uuid is taken while still signed in as the account admin, because the system admin
        // reaches the account only through the path.
        String accountUuid = accountAdmin.getAccount().getUuid();

        signInAsSystemAdmin();
        UI.getCurrent().navigate("accounts/manage/" + accountUuid + "/users");
        assertThat(getCurrentView()).isInstanceOf(AccountUsersView.class);
        // Same two rows as in the first test, this time for the account named in the path.
        assertThat(test(grid()).size()).isEqualTo(2);

        UI.getCurrent().navigate("accounts/manage/" + accountUuid + "/users/" + member.getUuid() + "/edit");
        test($(TextField.class).withCaption(Translations.translate("user.name")).single()).setValue("Renamed Member");
        test($(Button.class).withText(Translations.translate("view.save")).single()).click();

        // Read back through the service rather than the screen, so the save must have reached
        // storage. The value typed into the field captioned by user.name comes back from getName.
        assertThat(userService.getAccountUserEditDTOById(member.getId()).getName()).isEqualTo("Renamed Member");
    }
}
