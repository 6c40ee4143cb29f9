package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.GroupRole;
import be.tallenex.vaadincommon.core.data.LicenseLine;
import be.tallenex.vaadincommon.core.data.LicenseRepository;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.data.UserGroupFactory;
import be.tallenex.vaadincommon.core.data.UserGroupMembership;
import be.tallenex.vaadincommon.core.data.UserGroupMembershipFactory;
import be.tallenex.vaadincommon.core.data.UserGroupMembershipRepository;
import be.tallenex.vaadincommon.core.data.UserGroupRepository;
import be.tallenex.vaadincommon.core.dto.AccountRoleMapper;
import be.tallenex.vaadincommon.core.dto.AccountUserListItem;
import be.tallenex.vaadincommon.core.dto.UserGroupOverviewDTO;
import be.tallenex.vaadincommon.core.event.LicenseChangedEvent;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.SaveException;
import be.tallenex.vaadincommon.core.util.NameOrder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class UserGroupService extends AbstractService<UserGroup, UserGroupRepository> {

    private final UserGroupFactory userGroupFactory;
    private final UserGroupMembershipFactory userGroupMembershipFactory;
    private final UserGroupMembershipRepository userGroupMembershipRepository;
    private final AccountUserRepository accountUserRepository;
    private final AccountRoleMapper accountRoleMapper;
    private final MemberLicenseService memberLicenseService;
    private final UserSeatService userSeatService;
    private final ApplicationEventPublisher eventPublisher;
    private final LicenseRepository licenseRepository;

    public UserGroupService(UserGroupRepository repository,
                            UserGroupFactory userGroupFactory,
                            UserGroupMembershipFactory userGroupMembershipFactory,
                            UserGroupMembershipRepository userGroupMembershipRepository,
                            AccountUserRepository accountUserRepository,
                            AccountRoleMapper accountRoleMapper,
                            MemberLicenseService memberLicenseService,
                            UserSeatService userSeatService,
                            ApplicationEventPublisher eventPublisher,
                            LicenseRepository licenseRepository) {
        super(repository);
        this.userGroupFactory = userGroupFactory;
        this.userGroupMembershipFactory = userGroupMembershipFactory;
        this.userGroupMembershipRepository = userGroupMembershipRepository;
        this.accountUserRepository = accountUserRepository;
        this.accountRoleMapper = accountRoleMapper;
        this.memberLicenseService = memberLicenseService;
        this.userSeatService = userSeatService;
        this.eventPublisher = eventPublisher;
        this.licenseRepository = licenseRepository;
    }

    public Page<UserGroup> getGroups(Account account, String filter, Pageable pageable) {
        // A null, empty or whitespace-only filter returns all groups of the account.
        if (!StringUtils.hasText(filter)) {
            return repository.findByAccount(account, pageable);
        } else {
            return repository.findByAccountAndNameContainingIgnoreCase(account, filter, pageable);
        }
    }

    public List<UserGroup> getAllGroups(Account account) {
        // A single page of Integer.MAX_VALUE rows loads every group of the account at once.
        return repository.findByAccount(account, PageRequest.of(0, Integer.MAX_VALUE)).getContent();
    }

    public UserGroup buildUserGroup() {
        return userGroupFactory.buildUserGroup();
    }

    public List<UserGroupOverviewDTO> getGroupOverviewDTOs(Account account) {
        return getAllGroups(account).stream()
                .map(this::toOverviewDTO)
                .collect(Collectors.toList());
    }

    public List<UserGroupOverviewDTO> getMembershipOverviewDTOs(AccountUser accountUser) {
        return userGroupMembershipRepository.findByAccountUser(accountUser).stream()
                .map(m -> toOverviewDTO(m.getGroup()))
                .collect(Collectors.toList());
    }

    /** Checks that the member may join the given groups: at most one licence group, and a free seat in each newly joined licence group. Throws before anything is persisted. */
    public void assertMembershipsAllowed(AccountUser accountUser, Set<Long> groupIds) throws SaveException {
        Long accountId = accountUser.getAccount().getId();
        Set<Long> licenceGroups = memberLicenseService.licenceGroupIds(accountId);
        // Ids that match no group are left out by findAllById, so they count toward no licence
        // group.
        memberLicenseService.assertAtMostOneLicenceGroup(accountUser, repository.findAllById(groupIds));
        // Checked after the licence-group rule, so that rule also applies to members who take no
        // seat.
        if (!takesSeat(accountUser)) {
            return; // a member that takes no seat needs no seat check
        }
        // only the licence groups the member newly joins consume a seat
        Set<Long> existingGroupIds = existingGroupIds(accountUser);
        // Only licence groups not already held are checked. Staying in a held licence group books
        // no new seat.
        for (Long joinedLicenceGroup : groupIds.stream()
                .filter(id -> !existingGroupIds.contains(id) && licenceGroups.contains(id))
                .toList()) {
            // Throws if a chosen licence group id no longer resolves to a group.
            UserGroup group = repository.findById(joinedLicenceGroup).orElseThrow();
            userSeatService.assertSeatsAvailable(accountId, LicenseLine.inGroup(group), 1L);
        }
    }

    /** Whether the member takes a licence seat: active, login enabled and not a system admin. */
    static boolean takesSeat(AccountUser member) {
        // A missing user counts as login enabled. Missing roles count as no system admin. Any
        // status other than ACTIVE takes no seat.
        return member.getStatus() == MembershipStatus.ACTIVE
                && (member.getUser() == null || member.getUser().isLoginEnabled()) // disabled logins take no seat
                && (member.getRoles() == null || !member.getRoles().contains(Role.SYSTEM_ADMIN)); // a system admin takes no seat
    }

    private Set<Long> existingGroupIds(AccountUser accountUser) {
        if (accountUser.getId() == null) {
            // A new member has no stored memberships to load.
            return Set.of(); // a new member has no memberships yet — every chosen group is a join
        }
        return userGroupMembershipRepository.findByAccountUser(accountUser).stream()
                .map(m -> m.getGroup().getId())
                .collect(Collectors.toSet());
    }

    /**
     * SaveException is checked, and Spring rolls back only on unchecked exceptions unless told
     * otherwise. This makes a refused save undo any partial deletes and inserts.
     */
    @Transactional(rollbackFor = SaveException.class)
    public void updateMemberships(AccountUser accountUser, Set<Long> groupIds, User currentUser) throws SaveException {
        Long accountId = accountUser.getAccount().getId();
        Set<Long> licenceGroups = memberLicenseService.licenceGroupIds(accountId);
        // This is read before the deletes, so the change test below still sees the memberships as
        // they were.
        List<UserGroupMembership> existing = userGroupMembershipRepository.findByAccountUser(accountUser);
        Set<Long> existingGroupIds = existing.stream()
                .map(m -> m.getGroup().getId())
                .collect(Collectors.toSet());

        // Runs before deleteAll, so a refusal leaves every existing membership in place.
        assertMembershipsAllowed(accountUser, groupIds); // at most one licence group, and seats for the newly joined ones

        List<UserGroupMembership> toRemove = existing.stream()
                .filter(m -> !groupIds.contains(m.getGroup().getId()))
                .collect(Collectors.toList());
        userGroupMembershipRepository.deleteAll(toRemove);

        // Ids that resolve to no group of this account are skipped without error.
        groupIds.stream()
                .filter(id -> !existingGroupIds.contains(id))
                .forEach(id -> repository.findById(id)
                        .filter(group -> group.getAccount() != null && accountId.equals(group.getAccount().getId()))
                        .ifPresent(group -> {
                    UserGroupMembership membership = userGroupMembershipFactory
                            .buildUserGroupMembership(accountUser, group, GroupRole.MEMBER, MembershipStatus.ACTIVE, currentUser);
                    userGroupMembershipRepository.save(membership);
                }));

        // joining or leaving a licence group changes the booked seats
        boolean licenceGroupChanged = Stream.concat(existingGroupIds.stream(), groupIds.stream())
                .filter(licenceGroups::contains)
                .anyMatch(id -> existingGroupIds.contains(id) != groupIds.contains(id));
        // The seat-change test compares old and new ids, restricted to licence groups. For
        // example, with existing {1,5}, chosen {1,7} and licence groups {5}, group 5 is left and
        // the event fires. Changing only non-licence groups publishes nothing.
        if (licenceGroupChanged) {
            eventPublisher.publishEvent(new LicenseChangedEvent(accountId, "UPDATE"));
        }
    }

    /** The name of the licence whose seats this group books — empty when the group is no licence group. Cancelled/expired licences come last. */
    public Optional<String> licenceNameOf(UserGroup group) {
        // A group without an id has never been stored, so it cannot be a licence group.
        if (group.getId() == null
                || !memberLicenseService.licenceGroupIds(group.getAccount().getId()).contains(group.getId())) {
            return Optional.empty();
        }
        LicenseLine line = LicenseLine.inGroup(group);
        // The comparator sorts false before true, so running licences come first. Among equals the
        // sort keeps repository order. With no matching licence, the group name is used.
        String name = licenseRepository.findByAccount(group.getAccount()).stream()
                .filter(line::contains)
                .sorted(Comparator.comparing(license -> license.getStatus() == LicenseStatus.CANCELLED
                        || license.getStatus() == LicenseStatus.EXPIRED)) // prefer the running licence over cancelled/expired
                .map(license -> license.getName() != null ? license.getName() : group.getName())
                .findFirst()
                .orElse(group.getName());
        return Optional.ofNullable(name);
    }

    /**
     * Refuses to delete a licence group, naming the licence in the error;
     * otherwise detaches any historical licences from the group and deletes it.
     */
    @Transactional(rollbackFor = DeleteException.class)
    public void deleteGroup(UserGroup group) throws DeleteException {
        // The licence check comes first, so a refused delete detaches nothing.
        Optional<String> licence = licenceNameOf(group);
        if (licence.isPresent()) {
            throw new DeleteException(
                    Translations.translate("groups-layout.delete.licence-group", licence.get()));
        }
        if (group.getId() != null) { // detach the group from any historical licence first, so only the association is deleted
            licenseRepository.findByUserGroup_Id(group.getId())
                    .forEach(historical -> historical.setUserGroup(null));
        }
        repository.delete(group);
    }

    /** Members of a group as lightweight id/caption rows, ordered by name. */
    public List<AccountUserListItem> getMembersAsListItems(UserGroup group) {
        // The caption falls back to the username, so members without a full name still sort by a
        // non-blank caption.
        return userGroupMembershipRepository.findByGroup(group).stream()
                .map(m -> toAccountUserListItem(m.getAccountUser()))
                .sorted(NameOrder.byName(AccountUserListItem::getCaption))
                .collect(Collectors.toList());
    }

    /** Full names of a group's members, ordered by name. */
    public List<String> getMemberNames(UserGroup group) {
        return userGroupMembershipRepository.findByGroup(group).stream()
                .map(m -> m.getAccountUser().getUser().getFullName())
                .sorted(NameOrder.byName(Function.identity()))
                .collect(Collectors.toList());
    }

    /** Full names of the group's administrators, ordered by name. */
    public List<String> getAdminNames(UserGroup group) {
        return userGroupMembershipRepository.findByGroup(group).stream()
                .filter(UserGroupService::isAdmin)
                .map(m -> m.getAccountUser().getUser().getFullName())
                .sorted(NameOrder.byName(Function.identity()))
                .collect(Collectors.toList());
    }

    /** Saves the group and sets its members in one transaction. */
    @Transactional(rollbackFor = SaveException.class)
    public void saveWithMembers(UserGroup group, Set<Long> accountUserIds, User currentUser) throws SaveException {
        // A new group has no id yet, so this check passes it without counting seats.
        assertGroupMembersAllowed(group, accountUserIds); // refuse an over-booked group before it is saved
        // Saved before members are applied, so the new memberships point at a stored group.
        save(group);
        applyGroupMembers(group, accountUserIds, currentUser);
    }

    /** Saves the group with members and administrators: administrators get ADMIN, other members MEMBER — existing OWNERs stay untouched. */
    @Transactional(rollbackFor = SaveException.class)
    public void saveWithMembers(UserGroup group, Set<Long> accountUserIds, Set<Long> adminIds,
                                User currentUser) throws SaveException {
        // A copy, so the caller's set is not modified by adding the admins.
        Set<Long> members = new java.util.HashSet<>(accountUserIds);
        members.addAll(adminIds);   // an administrator is also a member
        // This is a call on this, so it runs inside this method's transaction rather than opening
        // its own.
        saveWithMembers(group, members, currentUser); // joins + removals + seat guard
        // Re-read after the update, so the memberships created just now are also given their role.
        for (UserGroupMembership membership : userGroupMembershipRepository.findByGroup(group)) {
            if (membership.getRoles() != null && membership.getRoles().contains(GroupRole.OWNER)) {
                continue; // the owner keeps its roles
            }
            // An OWNER listed in adminIds is still skipped by the check above.
            GroupRole role = adminIds.contains(membership.getAccountUser().getId()) ? GroupRole.ADMIN : GroupRole.MEMBER;
            // Saves only on a real change. Null roles, or a set holding more than the one role
            // (e.g. {ADMIN, MEMBER}), are replaced by the single role.
            if (!Set.of(role).equals(membership.getRoles())) {
                // A mutable copy, because Set.of is immutable.
                membership.setRoles(new java.util.HashSet<>(Set.of(role)));
                userGroupMembershipRepository.save(membership);
            }
        }
    }

    /** Account user ids of the group's ADMIN memberships. */
    public Set<Long> getAdminIds(UserGroup group) {
        return userGroupMembershipRepository.findByGroup(group).stream()
                .filter(UserGroupService::isAdmin)
                .map(m -> m.getAccountUser().getId())
                .collect(Collectors.toSet());
    }

    /** Whether this person has an active ADMIN membership in this group. */
    public boolean isGroupAdmin(AccountUser accountUser, UserGroup group) {
        // Both conditions must hold: an ADMIN membership that is not ACTIVE gives no admin rights.
        return userGroupMembershipRepository.findByAccountUserAndGroup(accountUser, group)
                .filter(m -> m.getStatus() == MembershipStatus.ACTIVE && isAdmin(m))
                .isPresent();
    }

    /** The groups in which this person has an active ADMIN membership. */
    public List<UserGroup> adminGroupsOf(AccountUser accountUser) {
        // Only ACTIVE memberships are loaded, so inactive ADMIN roles are ignored.
        return userGroupMembershipRepository.findByAccountUserAndStatus(accountUser, MembershipStatus.ACTIVE).stream()
                .filter(UserGroupService::isAdmin)
                .map(UserGroupMembership::getGroup)
                .toList();
    }

    /** Whether the membership has the ADMIN role. */
    private static boolean isAdmin(UserGroupMembership membership) {
        return membership.getRoles() != null && membership.getRoles().contains(GroupRole.ADMIN);
    }

    /** Replaces the group's members: joiners get a MEMBER membership, leavers are removed. */
    @Transactional(rollbackFor = SaveException.class)
    public void updateGroupMembers(UserGroup group, Set<Long> accountUserIds, User currentUser) throws SaveException {
        assertGroupMembersAllowed(group, accountUserIds); // seat guard before anything is persisted
        applyGroupMembers(group, accountUserIds, currentUser);
    }

    /** Seat check for a group's full member set before anything is persisted — joins and leaves net out. */
    public void assertGroupMembersAllowed(UserGroup group, Set<Long> accountUserIds) throws SaveException {
        Long accountId = group.getAccount().getId();
        // A group that is new or holds no licence skips both checks, including the
        // one-licence-group rule.
        if (group.getId() == null || !memberLicenseService.licenceGroupIds(accountId).contains(group.getId())) {
            return; // only a licence group needs a check
        }
        List<UserGroupMembership> existing = userGroupMembershipRepository.findByGroup(group);
        List<AccountUser> joining = joiners(existing, accountUserIds);
        List<UserGroupMembership> leaving = leavers(existing, accountUserIds);
        for (AccountUser member : joining) {
            // groupsOf lists only ACTIVE memberships. The list has this group added to model the
            // state after the join.
            List<UserGroup> groupsAfterwards = new ArrayList<>(groupsOf(member)); // at most one licence group per person
            groupsAfterwards.add(group);
            memberLicenseService.assertAtMostOneLicenceGroup(member, groupsAfterwards);
        }
        // net change in active seat-taking members of this group — one save can both add and remove
        long joiningSeats = joining.stream().filter(UserGroupService::takesSeat).count();
        // Leavers count only when their membership is ACTIVE and the person takes a seat. Joiners
        // are judged by the person alone, since their membership is created ACTIVE.
        long leavingSeats = leaving.stream()
                .filter(m -> m.getStatus() == MembershipStatus.ACTIVE && takesSeat(m.getAccountUser()))
                .count();
        // The delta can be zero or negative when one save removes more seat-taking members than it
        // adds. For example, 3 joiners and 1 leaver need 2 seats.
        userSeatService.assertSeatsAvailable(accountId, LicenseLine.inGroup(group), joiningSeats - leavingSeats);
    }

    /** Applies the membership change without its own seat check. */
    private void applyGroupMembers(UserGroup group, Set<Long> accountUserIds, User currentUser) {
        Long accountId = group.getAccount().getId();
        boolean licenceGroup = memberLicenseService.licenceGroupIds(accountId).contains(group.getId());
        List<UserGroupMembership> existing = userGroupMembershipRepository.findByGroup(group);
        List<AccountUser> joining = joiners(existing, accountUserIds);
        List<UserGroupMembership> toRemove = leavers(existing, accountUserIds);
        // Leavers are deleted before joiners are saved. The event below fires only when a licence
        // group actually gained or lost a member.
        userGroupMembershipRepository.deleteAll(toRemove);
        joining.forEach(member -> userGroupMembershipRepository.save(userGroupMembershipFactory
                .buildUserGroupMembership(member, group, GroupRole.MEMBER, MembershipStatus.ACTIVE, currentUser)));
        if (licenceGroup && (!joining.isEmpty() || !toRemove.isEmpty())) {
            eventPublisher.publishEvent(new LicenseChangedEvent(accountId, "UPDATE")); // booked seats changed
        }
    }

    private List<AccountUser> joiners(List<UserGroupMembership> existing, Set<Long> accountUserIds) {
        // Account user ids that resolve to nothing are dropped without error.
        Set<Long> existingUserIds = existing.stream().map(m -> m.getAccountUser().getId()).collect(Collectors.toSet());
        return accountUserIds.stream()
                .filter(id -> !existingUserIds.contains(id))
                .map(accountUserRepository::findById)
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Leavers include memberships of every status. Only the seat count filters by ACTIVE.
     */
    private static List<UserGroupMembership> leavers(List<UserGroupMembership> existing, Set<Long> accountUserIds) {
        return existing.stream()
                .filter(m -> !accountUserIds.contains(m.getAccountUser().getId()))
                .collect(Collectors.toList());
    }

    private List<UserGroup> groupsOf(AccountUser member) {
        return userGroupMembershipRepository.findByAccountUserAndStatus(member, MembershipStatus.ACTIVE).stream()
                .map(UserGroupMembership::getGroup)
                .toList();
    }

    private UserGroupOverviewDTO toOverviewDTO(UserGroup group) {
        UserGroupOverviewDTO dto = new UserGroupOverviewDTO();
        dto.setId(group.getId());
        dto.setName(group.getName());
        if (group.getAccountRoles() != null) {
            dto.setAccountRoles(group.getAccountRoles().stream()
                    .map(accountRoleMapper::toOverviewDTO)
                    .collect(Collectors.toSet()));
        }
        return dto;
    }

    private AccountUserListItem toAccountUserListItem(AccountUser accountUser) {
        String caption = accountUser.getUser().getFullName();
        // A null or blank full name falls back to the username.
        if (caption == null || caption.isBlank()) {
            caption = accountUser.getUser().getUsername();
        }
        return new AccountUserListItem(accountUser.getId(), caption);
    }
}
