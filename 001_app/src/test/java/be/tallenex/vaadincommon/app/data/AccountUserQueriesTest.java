/*
 * Runs the account-user repository and service queries against the database, over one account
 * built before each test. That account has a direct role D, a group G carrying role R, and five
 * members, one for each case the queries must tell apart. Setup saves the roles and group before
 * the members that refer to them, and adds eve's group membership last. The tests then read seat
 * counts, filtered overview DTOs, session rows and the fields set on persist. Names carry a random
 * suffix, so rows left by other tests in the same database do not match.
 */
package be.tallenex.vaadincommon.app.data;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.AppTestBase;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.data.AccountRoleRepository;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.LicenseLine;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.SessionMembershipRow;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.data.UserGroupMembership;
import be.tallenex.vaadincommon.core.data.UserGroupMembershipRepository;
import be.tallenex.vaadincommon.core.data.UserGroupRepository;
import be.tallenex.vaadincommon.core.data.UserRepository;
import be.tallenex.vaadincommon.core.dto.AccountUserOverviewDTO;
import be.tallenex.vaadincommon.core.services.UserSeatService;
import be.tallenex.vaadincommon.core.services.UserService;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Account users list/filter with seat check, a session that ends when its membership or user is
 * switched off, and uuid and creation date on persist: the account-user queries against MariaDB.
 */
class AccountUserQueriesTest extends AppTestBase {

    @Autowired AccountRepository accounts;
    @Autowired UserRepository users;
    @Autowired AccountUserRepository members;
    @Autowired AccountRoleRepository accountRoles;
    @Autowired UserGroupRepository groups;
    @Autowired UserGroupMembershipRepository groupMemberships;
    @Autowired UserService userService;
    @Autowired UserSeatService seats;
    @Autowired JdbcTemplate jdbc;

    String suffix;
    Account account;
    UserGroup group;
    AccountUser ann, bob, cid, dan, eve;

    /**
     * ann: active; bob: user switched off; cid: SYSTEM_ADMIN; dan: INACTIVE membership;
     * eve: active, in group G which carries account role R; ann holds account role D directly.
     */
    @BeforeEach
    void accountWithMembers() {
        // Eight characters of a random UUID, appended to every name, keep this run's rows apart
        // from others.
        suffix = UUID.randomUUID().toString().substring(0, 8);
        account = accounts.save(new Account("queries-" + suffix));
        AccountRole direct = role("D-" + suffix);
        AccountRole viaGroup = role("R-" + suffix);
        group = new UserGroup();
        group.setAccount(account);
        group.setName("G-" + suffix);
        group.getAccountRoles().add(viaGroup);
        // The group is saved with R already attached, so R reaches eve only through her group
        // membership.
        group = groups.save(group);

        // ann's user has active set to null; the seat count and the session row both still treat
        // ann as one who may log in.
        ann = member("ann", null, Role.USER, MembershipStatus.ACTIVE);
        ann.getAccountRoles().add(direct);
        // ann was already saved inside member(); the save is repeated so the direct role D is
        // stored as well.
        ann = members.save(ann);
        bob = member("bob", false, Role.USER, MembershipStatus.ACTIVE);
        cid = member("cid", true, Role.SYSTEM_ADMIN, MembershipStatus.ACTIVE);
        dan = member("dan", true, Role.USER, MembershipStatus.INACTIVE);
        eve = member("eve", true, Role.ADMIN, MembershipStatus.ACTIVE);
        groupMemberships.save(new UserGroupMembership(eve, group, null, MembershipStatus.ACTIVE, null));
    }

    @Test
    void seatsCountActiveMembersWhoMayLogInExceptSystemAdmins() {
        // bob is left out because his user is switched off, cid because he is a SYSTEM_ADMIN, and
        // dan because his membership is INACTIVE. eve still counts on the line without a group.
        assertThat(seats.usedSeats(account.getId(), LicenseLine.withoutGroup())).isEqualTo(2); // ann, eve
        assertThat(seats.usedSeats(account.getId(), LicenseLine.inGroup(group))).isEqualTo(1); // eve
        assertThat(members.countActiveSeatsOutsideGroups(account.getId(), Set.of(group.getId()))).isEqualTo(1); // ann
    }

    @Test
    void overviewFiltersByTextAndActiveFlagAndCarriesGroupsAndRoles() {
        // With active true only dan, the INACTIVE membership, drops out. bob, whose user is
        // switched off, stays, so the flag filters on membership status.
        assertThat(usernames(overview(null, true))).containsExactly("ann", "bob", "cid", "eve");
        // A null and an empty filter both mean no text filter; with active false all five members
        // appear.
        assertThat(usernames(overview("", false))).containsExactly("ann", "bob", "cid", "dan", "eve");
        // the filter matches any name part or the e-mail address, ignoring case
        assertThat(usernames(overview("ANN-" + suffix.toUpperCase(), true))).containsExactly("ann");
        // The text matches dan's username, but the active-only flag still hides him.
        assertThat(usernames(overview("dan-" + suffix, true))).isEmpty();
        assertThat(usernames(overview("Dan@" + suffix, false))).containsExactly("dan");

        Map<String, AccountUserOverviewDTO> byName = overview(null, true).stream()
                .collect(Collectors.toMap(dto -> dto.getUsername().substring(0, 3), Function.identity()));
        assertThat(byName.get("ann").getAccountRoleNames()).containsExactly("D-" + suffix);
        // ann belongs to no group, so her effective roles are just her direct role.
        assertThat(byName.get("ann").getEffectiveAccountRoleNames()).containsExactly("D-" + suffix);
        assertThat(byName.get("eve").getGroupNames()).containsExactly("G-" + suffix);
        // eve holds no direct role, yet R shows as effective through group G.
        assertThat(byName.get("eve").getEffectiveAccountRoleNames()).containsExactly("R-" + suffix);
        assertThat(byName.get("eve").getStatus()).isEqualTo(MembershipStatus.ACTIVE);
        assertThat(userService.getAccountUserOverviewDTOByUuid(eve.getUuid()).getEmail()).isEqualTo("eve@" + suffix + ".test");
    }

    @Test
    void sessionMembershipRowLetsOnlyActiveMembersOfActiveUsersStay() {
        assertThat(members.findSessionMembershipRow(ann.getId())).map(SessionMembershipRow::mayStayLoggedIn).hasValue(true);
        assertThat(members.findSessionMembershipRow(bob.getId())).map(SessionMembershipRow::mayStayLoggedIn).hasValue(false);
        assertThat(members.findSessionMembershipRow(dan.getId())).map(SessionMembershipRow::mayStayLoggedIn).hasValue(false);
        // An id with no membership row gives an empty Optional rather than a row that refuses.
        assertThat(members.findSessionMembershipRow(-42L)).isEmpty();
    }

    @Test
    void persistSetsUuidAndCreationDateAndKeepsAGivenUuid() {
        // UUID.fromString throws on text that is not in UUID form, so this checks the format of
        // the generated value.
        assertThat(UUID.fromString(ann.getUuid())).isNotNull();
        assertThat(account.getUuid()).isNotEqualTo(ann.getUuid());
        // Read straight from the column, bypassing the entity, to see what persist actually
        // stored.
        LocalDateTime created = jdbc.queryForObject("SELECT creation_date FROM account_user WHERE id = ?",
                LocalDateTime.class, ann.getId());
        // The window allows the stored time to be up to an hour old and up to a minute ahead of
        // this clock.
        assertThat(created).isAfter(LocalDateTime.now().minusHours(1)).isBefore(LocalDateTime.now().plusMinutes(1));

        Account preset = new Account("preset-" + suffix);
        String uuid = UUID.randomUUID().toString();
        preset.setUuid(uuid);
        // A uuid set before saving must survive persist unchanged.
        assertThat(accounts.save(preset).getUuid()).isEqualTo(uuid);
    }

    /**
     * A page of 50 holds all five members, so no test result is cut off by paging.
     */
    private java.util.Collection<AccountUserOverviewDTO> overview(String filter, boolean active) {
        // sorted like the grid: by username, ignoring case
        return userService.getAccountUserOverviewDTOs(account.getId(), filter, active,
                PageRequest.of(0, 50, Sort.by(Sort.Order.asc("user.username").ignoreCase())));
    }

    private static java.util.List<String> usernames(java.util.Collection<AccountUserOverviewDTO> dtos) {
        return dtos.stream().map(dto -> dto.getUsername().substring(0, 3)).toList();
    }

    private AccountRole role(String name) {
        AccountRole role = new AccountRole();
        role.setAccount(account);
        role.setName(name);
        return accountRoles.save(role);
    }

    private AccountUser member(String name, Boolean active, Role role, MembershipStatus status) {
        User user = new User(name + "-" + suffix);
        // The first letter is capitalised: "ann" becomes first name "Ann", and the e-mail becomes
        // ann@<suffix>.test, which the filter tests search on.
        user.setFirstName(name.substring(0, 1).toUpperCase() + name.substring(1));
        user.setLastName("Tester");
        user.setEmail(name + "@" + suffix + ".test");
        user.setActive(active);
        user = users.save(user);
        return members.save(new AccountUser(user, account, role, status, null));
    }
}
