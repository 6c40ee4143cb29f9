package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountFactory;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.data.AccountRoleRepository;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserFactory;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.GroupRole;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseLine;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserFactory;
import be.tallenex.vaadincommon.core.data.UserGroupMembership;
import be.tallenex.vaadincommon.core.data.UserRepository;
import be.tallenex.vaadincommon.core.dto.AccountRoleMapper;
import be.tallenex.vaadincommon.core.dto.AccountUserEditDTO;
import be.tallenex.vaadincommon.core.dto.AccountUserListItem;
import be.tallenex.vaadincommon.core.dto.AccountUserMapper;
import be.tallenex.vaadincommon.core.dto.AccountUserOverviewDTO;
import be.tallenex.vaadincommon.core.dto.BaseDTO;
import be.tallenex.vaadincommon.core.dto.EffectiveRoleEntryDTO;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.AuthoritiesResolver;
import be.tallenex.vaadincommon.core.security.LicensePermissionProvider;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;
import be.tallenex.vaadincommon.core.ui.components.SaveException;
import be.tallenex.vaadincommon.core.util.NameOrder;

import io.micrometer.common.util.StringUtils;

import jakarta.transaction.Transactional;

import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class UserService extends AbstractService<User, UserRepository> {

    protected final UserRepository repository;
    protected final AccountRepository accountRepository;
    protected final AccountUserRepository accountUserRepository;
    protected final AccountRoleRepository accountRoleRepository;
    protected final UserFactory userFactory;
    protected final AccountUserFactory accountUserFactory;
    protected final AccountFactory accountFactory;
    protected final AccountUserMapper accountUserMapper;
    protected final AccountRoleMapper accountRoleMapper;
    protected final LicenseService licenseService;

    protected final AuthoritiesResolver authoritiesResolver;
    protected final UserGroupService userGroupService;
    protected final UserSeatService userSeatService;
    protected final ApplicationEventPublisher eventPublisher;
    protected final AccountMemberRemovalService accountMemberRemovalService;
    protected final MemberLicenseService memberLicenseService;
    protected final LicensePermissionProvider licensePermissionProvider;

    public UserService(
        UserRepository repository,
        AccountRepository accountRepository,
        AccountUserRepository accountUserRepository,
        AccountRoleRepository accountRoleRepository,
        AccountUserFactory accountUserFactory,
        AccountFactory accountFactory,
        UserFactory userFactory,
        AccountUserMapper accountUserMapper,
        AccountRoleMapper accountRoleMapper,
        LicenseService licenseService,
        AuthoritiesResolver authoritiesResolver,
        UserGroupService userGroupService,
        UserSeatService userSeatService,
        ApplicationEventPublisher eventPublisher,
        AccountMemberRemovalService accountMemberRemovalService,
        MemberLicenseService memberLicenseService,
        LicensePermissionProvider licensePermissionProvider
    ) {
        super(repository);
        this.repository = repository;
        this.accountRepository = accountRepository;
        this.accountUserRepository = accountUserRepository;
        this.accountRoleRepository = accountRoleRepository;
        this.accountUserFactory = accountUserFactory;
        this.userSeatService = userSeatService;
        this.eventPublisher = eventPublisher;
        this.accountMemberRemovalService = accountMemberRemovalService;
        this.memberLicenseService = memberLicenseService;
        this.licensePermissionProvider = licensePermissionProvider;
        this.accountFactory = accountFactory;
        this.userFactory = userFactory;
        this.accountUserMapper = accountUserMapper;
        this.accountRoleMapper = accountRoleMapper;
        this.licenseService = licenseService;
        this.authoritiesResolver = authoritiesResolver;
        this.userGroupService = userGroupService;
    }

    public java.util.Optional<User> findByUsernameIgnoreCase(final String username) {
        return repository.findByUsernameIgnoreCase(username);
    }

    public java.util.Optional<User> findByUsernameOrEmailIgnoreCase(final String input) {
        // The username is tried first. When the input is one user's username and another's email,
        // the username match wins.
        java.util.Optional<User> byUsername = repository.findByUsernameIgnoreCase(input);
        if (byUsername.isPresent()) {
            return byUsername;
        }
        return repository.findByEmailIgnoreCase(input);
    }

    public User createUser(final String username, final String encodedPassword) {
        return userFactory.buildUser(username, encodedPassword);
    }

    private void setRole(AccountUser accountMembershipBase, Role role) {
        // A fresh set replaces the old one, so any earlier roles are dropped and exactly one
        // remains.
        accountMembershipBase.setRoles(new java.util.HashSet<>());
        accountMembershipBase.getRoles().add(role);
    }

    private void setGroupRole(UserGroupMembership userGroupMembershipBase, GroupRole role) {
        // As with setRole, the earlier group roles are replaced by this single one.
        userGroupMembershipBase.setRoles(new java.util.HashSet<>());
        userGroupMembershipBase.getRoles().add(role);
    }

    public User saveUser(User user) {
        return repository.save(user);
    }

    public Optional<User> findByForgotPasswordToken(final String token) {
        return repository.findByForgotPasswordToken(token);
    }

    public Page<AccountUser> getAccountUsers(Long accountId, String filter, Pageable pageRequest) {
        if (StringUtils.isEmpty(filter)) {
            return accountUserRepository.findByAccountId(accountId, pageRequest);
        }
        return accountUserRepository.findByAccountIdAndUserNameLikeIgnoreCase(
            accountId,
            "%" + filter + "%",
            pageRequest
        );
    }

    public List<AccountUserListItem> getAccountUsersAsListItems(final Long accountId) {
        // A page of Integer.MAX_VALUE rows loads every member of the account at once.
        return getAccountUsers(accountId, null, PageRequest.of(0, Integer.MAX_VALUE))
            .getContent()
            .stream()
            .map(au -> {
                String caption = au.getUser().getFullName();
                // A null or blank full name falls back to the username as caption.
                if (caption == null || caption.isBlank()) {
                    caption = au.getUser().getUsername();
                }
                return new AccountUserListItem(au.getId(), caption);
            })
            .sorted(Comparator.comparing(AccountUserListItem::getCaption))
            .collect(Collectors.toList());
    }

    public User createUser() {
        return userFactory.buildUser();
    }

    public Account getAccountById(Long accountId) {
        // An unknown id yields null, not an exception.
        return accountRepository.findById(accountId).orElse(null);
    }

    /**
     * Returns all the user's memberships in {@code ACTIVE} state. Non-active memberships do not grant access anywhere.
     * <p>
     * A disabled shared login grants no access either, so this is empty for a disabled user.
     */
    @Transactional
    public List<AccountUser> getActiveMemberships(final Long userId) {
        return getById(userId).map(UserService::activeMembershipsOf).orElse(Collections.emptyList());
    }

    /**
     * Returns all the user's memberships in {@code ACTIVE} state, for a caller that already has the user entity, the
     * counterpart of {@link #getActiveMemberships(Long)}. A disabled shared login grants no access either, so this is
     * empty for a disabled user.
     */
    public List<AccountUser> getActiveMemberships(final User user) {
        return activeMembershipsOf(Objects.requireNonNull(user, "user"));
    }

    /**
     * The user's memberships in {@code ACTIVE} state, or none at all once the shared login is disabled.
     */
    static List<AccountUser> activeMembershipsOf(final User user) {
        // A disabled login yields no memberships even when some are ACTIVE.
        if (!user.isLoginEnabled()) {
            return Collections.emptyList();
        }
        return user
            .getAccountUsers()
            .stream()
            .filter(m -> m.getStatus() == MembershipStatus.ACTIVE)
            .collect(Collectors.toList());
    }

    /**
     * The {@code ACTIVE} membership the user has in a single account, or empty when the shared login is disabled, when
     * there is no such membership, or when no account is given.
     */
    public java.util.Optional<AccountUser> getActiveMembershipForAccount(final User user, final Long accountId) {
        // A null account or a disabled login yields empty without scanning the memberships.
        if (accountId == null || !user.isLoginEnabled()) {
            return java.util.Optional.empty();
        }
        return user
            .getAccountUsers()
            .stream()
            .filter(
                m ->
                    m.getStatus() == MembershipStatus.ACTIVE &&
                    m.getAccount() != null &&
                    accountId.equals(m.getAccount().getId())
            )
            .findFirst();
    }

    /**
     * True when a permission is not part of the user's own licence line, i.e. the account can grant it overall but the
     * user's licence does not include it (a licence line only narrows, it cannot broaden).
     */
    static boolean outsideOwnLicence(
        final String permission,
        final Set<String> accountGrantable,
        final Set<String> memberGrantable
    ) {
        // For example, account grantable {A, B} and member grantable {A} put B outside the own
        // licence. C, which the account cannot grant at all, is never outside.
        return accountGrantable.contains(permission) && !memberGrantable.contains(permission);
    }

    /**
     * Drops, from the given authorities, the permissions that are outside the user's own licence: the account can grant
     * them overall, the user's licence does not. A {@code ROLE_} prefix is ignored for this check. Authorities the
     * account cannot grant at all always pass.
     */
    static List<String> withoutPermissionsOutsideLicence(
        final List<String> authorities,
        final Set<String> accountGrantable,
        final Set<String> memberGrantable
    ) {
        return authorities
            .stream()
            .filter(authority -> {
                // A ROLE_ prefix is stripped before the check, so "ROLE_EXPORT" and "EXPORT" are
                // judged alike. The authority that passes keeps its prefix.
                String permission = authority.startsWith("ROLE_") ? authority.substring("ROLE_".length()) : authority;
                return !outsideOwnLicence(permission, accountGrantable, memberGrantable);
            })
            .toList();
    }

    /**
     * Authorities carried by the given {@code AccountUser}: those resolved by {@link AuthoritiesResolver}, plus, when
     * the membership has an account, an {@code ACCOUNT_USER_ID_<n>} authority that scopes access to this concrete
     * membership.
     *
     * <p>When the account has licence groups, the permissions the account can grant but the member's current licence
     * does not are dropped; a member without a current licence keeps none of them. See
     * {@link #withoutPermissionsOutsideLicence}.
     */
    public List<String> getAuthoritiesFromMembership(final AccountUser accountUser) {
        if (accountUser == null) {
            return List.of();
        }
        List<String> roleAuthorities = authoritiesResolver.resolve(accountUser);
        Long accountId = accountUser.getAccount() != null ? accountUser.getAccount().getId() : null;
        // The narrowing only applies once the account has licence groups. An account without them
        // passes the resolved authorities through unchanged.
        if (accountId != null && !memberLicenseService.licenceGroupIds(accountId).isEmpty()) {
            Optional<License> own = memberLicenseService.currentLicenseForMember(
                accountId,
                accountUser.getUser().getId()
            );
            Set<String> accountGrantable = licensePermissionProvider.getGrantablePermissions(accountUser.getAccount());
            // Without a current licence the member grantable set is empty, so every permission the
            // account can grant is dropped. Authorities the account cannot grant stay.
            Set<String> memberGrantable = own
                .map(license -> licensePermissionProvider.getGrantablePermissions(accountUser.getAccount(), license))
                .orElse(Set.of());
            roleAuthorities = withoutPermissionsOutsideLicence(roleAuthorities, accountGrantable, memberGrantable);
        }
        // The scope carries the membership id, not the user id. For membership 42 it reads
        // ACCOUNT_USER_ID_42.
        String accountScope = accountUser.getAccount() != null
            ? "ACCOUNT_USER_ID_" + accountUser.getId()
            : null;
        if (accountScope != null) {
            if (roleAuthorities.isEmpty()) {
                return List.of(accountScope);
            }
            // Stream.toList returns an unmodifiable list, so the scope authority is added to a
            // copy rather than to roleAuthorities itself.
            List<String> combined = new java.util.ArrayList<>(roleAuthorities);
            combined.add(accountScope);
            return combined;
        }
        return roleAuthorities;
    }

    /**
     * Saves a membership for the given account and acting user. For a new membership a seat is claimed (or the save
     * rejected) before anything is persisted.
     *
     * <p>For an existing membership, a change of the user's shared login is allowed only as governed by
     * {@link #mayChangeSharedLogin}. A new membership has no shared login of its own yet, so no policy check applies.
     *
     * <p>Flipping the active flag back on is checked against the seat capacity of the member's licence group.
     */
    @Transactional(rollbackOn = SaveException.class)
    public AccountUserEditDTO save(AccountUserEditDTO dto, Long accountId, Long currentUserId) throws SaveException {
        if (dto == null) {
            throw new IllegalArgumentException("userEditDTO is required");
        }
        boolean newMember = dto.getId() == null;
        if (newMember) {
            // The check runs before the membership is looked up or built, so a full account
            // rejects the save before anything is persisted.
            userSeatService.assertSeatAvailable(accountId);
        }

        AccountUser accountUser = findAccountUserByIdOrCreateUser(dto.getId(), dto.getUsername(), accountId, currentUserId);
        java.util.List<Object> loginBefore = null;
        if (!newMember) {
            // An edit acts on one of this account's own members only.
            assertMemberOfAccount(accountUser, accountId);
            // a system administrator is untouchable from another account: only the administrator themselves or another
            // system administrator may change or deactivate them.
            if (accountUser.getUser().isSystemAdmin() && !isSelfOrSystemAdmin(accountUser.getUser(), currentUserId)) {
                // Both the account check and this check run before the DTO is copied onto the
                // entity.
                throw new SaveException(Translations.translate("accountusers.save.system-admin"));
            }
            // The snapshot must be taken before the mapper copies the DTO onto the entity.
            // Otherwise the comparison after the update would always see no change.
            loginBefore = sharedLoginDetails(accountUser.getUser());
        }

        accountUserMapper.updateEntityFromDTO(dto, accountUser);
        // loginBefore stays null for a new member, which skips the shared-login policy check
        // entirely.
        if (
            loginBefore != null &&
            !loginBefore.equals(sharedLoginDetails(accountUser.getUser())) &&
            !mayChangeSharedLogin(accountUser.getUser(), accountId, currentUserId)
        ) {
            throw new SaveException(Translations.translate("accountusers.save.shared-login"));
        }
        if (!newMember) {
            // The seat check runs only on a transition into ACTIVE. An already active member saved
            // again claims no extra seat.
            if (dto.isActive() && accountUser.getStatus() != MembershipStatus.ACTIVE) {
                // reactivating may not overfill the member's licence group.
                userSeatService.assertSeatAvailable(
                    accountId,
                    memberLicenseService.licenceGroupOf(accountUser).map(LicenseLine::inGroup).orElse(LicenseLine.withoutGroup())
                );
            }
            // Only an existing member takes its status from the DTO. A new member keeps the ACTIVE
            // status it was built with.
            accountUser.setStatus(dto.isActive() ? MembershipStatus.ACTIVE : MembershipStatus.INACTIVE);
        }

        // Verify which usergroups the caller may set BEFORE any durable side effect (the membership save and the
        // AccountMemberAddedEvent), so a denied selection cannot partially persist.
        java.util.Set<Long> groupIds = dto.getGroups() == null
            ? null
            : dto.getGroups().stream().filter(g -> g.getId() != null).map(BaseDTO::getId).collect(Collectors.toSet());
        // Null groups leave the group memberships untouched, while an empty list asks for all of
        // them to be removed.
        if (groupIds != null) {
            userGroupService.assertMembershipsAllowed(accountUser, groupIds);
        }

        // Null roles likewise leave the account roles as they are, while an empty list clears
        // them. Entries without an id are skipped, and ids with no stored role drop out of
        // findAllById, as do the roles of another account.
        if (dto.getAccountRoles() != null) {
            java.util.Set<Long> roleIds = dto
                .getAccountRoles()
                .stream()
                .filter(r -> r.getId() != null)
                .map(BaseDTO::getId)
                .collect(Collectors.toSet());
            // A mutable copy is handed to the entity.
            var roles = new HashSet<>(accountRoleRepository.findAllById(roleIds));
            roles.removeIf(role -> role.getAccount() == null || !role.getAccount().getId().equals(accountId));
            accountUser.setAccountRoles(roles);
        }

        // a new shared login must get its id before the membership references it
        var user = accountUser.getUser();
        if (user != null && user.getId() == null) {
            // The save must come before the membership save below, which references this user.
            saveUser(user);
        }

        accountUser = save(accountUser);

        // The event is published after the save so that it carries the membership id.
        if (newMember) {
            eventPublisher.publishEvent(new AccountMemberAddedEvent(accountId, accountUser.getId()));
        }
        // A null current user is passed on as is when no such user exists.
        var currentUser = getById(currentUserId).orElse(null);
        if (groupIds != null) {
            // Memberships are applied only after the save, once the new membership has an id. They
            // were already authorised above.
            userGroupService.updateMemberships(accountUser, groupIds, currentUser);
        }

        return toAccountUserEditDTOWithRoles(accountUser);
    }

    public AccountUser save(AccountUser accountMembership) {
        return accountUserRepository.save(accountMembership);
    }

    /**
     * Whether {@code editorUserId} may change the shared user {@code target}. Granted to {@code target} themselves and
     * to a system administrator. A non-admin may change neither another system administrator nor a user with an
     * active membership in another account. A user with only active memberships in this account is left to the owning
     * account.
     */
    public boolean mayChangeSharedLogin(final User target, final Long accountId, final Long editorUserId) {
        if (isSelfOrSystemAdmin(target, editorUserId)) {
            // This returns before the system-admin check, so a system administrator may still
            // change themselves.
            return true;
        }
        if (target.isSystemAdmin()) {
            return false;
        }
        // a user with an active membership in a different account is changeable only by themselves or an administrator
        return target
            .getAccountUsers()
            .stream()
            .noneMatch(
                member ->
                    member.getStatus() == MembershipStatus.ACTIVE &&
                    member.getAccount() != null &&
                    !accountId.equals(member.getAccount().getId())
            );
    }

    /**
     * Rejects an edit that reaches a membership outside the acting account.
     */
    public void assertMemberOfAccount(final AccountUser member, final Long accountId) throws SaveException {
        // A membership without an account fails this check too.
        if (member.getAccount() == null || !accountId.equals(member.getAccount().getId())) {
            throw new SaveException(Translations.translate("accountusers.delete.not-found"));
        }
    }

    /**
     * Whether {@code editorUserId} is the target themselves or a system administrator.
     */
    private boolean isSelfOrSystemAdmin(final User target, final Long editorUserId) {
        // A target without an id is never treated as the editor themselves.
        if (target.getId() != null && target.getId().equals(editorUserId)) {
            return true;
        }
        // A null editor id, or an id of no stored user, grants nothing.
        return editorUserId != null && getById(editorUserId).map(User::isSystemAdmin).orElse(false);
    }

    // the login-shaping columns of the shared user: a save is rejected when one of these changed and it may not be
    // changed under mayChangeSharedLogin, e.g. because another account may still depend on the login.
    private static java.util.List<Object> sharedLoginDetails(final User user) {
        var address = user.getAddress();
        // Arrays.asList accepts null elements, and list equality compares element by element. An
        // absent address or birth date thus compares as equal nulls instead of failing.
        return java.util.Arrays.asList(
            user.getUsername(),
            user.getEmail(),
            user.getFirstName(),
            user.getLastName(),
            user.getPhone(),
            user.getPreferredLanguage(),
            user.getBirthDate() == null ? null : user.getBirthDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
            address == null ? null : address.getAddressLine1(),
            address == null ? null : address.getAddressLine2(),
            address == null ? null : address.getAddressLine3(),
            address == null ? null : address.getAddressLine4(),
            address == null ? null : address.getZipcode(),
            address == null ? null : address.getCity(),
            address == null ? null : address.getProvince(),
            address == null ? null : address.getCountry()
        );
    }

    public AccountUser findAccountUserByIdOrCreateUser(
        Long id,
        String username,
        Long accountId,
        Long createdByUserId
    ) throws SaveException {
        AccountUser accountUser;
        if (id == null) {
            // a new member needs a username that is not taken yet
            if (findByUsernameIgnoreCase(username).isPresent()) {
                throw new SaveException("User with this username '" + username + "' already exists!");
            }
            var createdBy = getById(createdByUserId).orElseThrow(() ->
                new SaveException("User with this id '" + createdByUserId + "' does not exists!")
            );
            var user = userFactory.buildUser();
            Account account = accountRepository.findById(accountId).orElseThrow(() ->
                new SaveException("Account with this id '" + accountId + "' does not exists!")
            );
            // A new member is built as an ACTIVE membership with the single role USER, created by
            // the acting user.
            accountUser = accountUserFactory.buildAccountUser(user, account, Role.USER, MembershipStatus.ACTIVE, createdBy);
        } else {
            accountUser = getAccountUserById(id).orElseThrow(() ->
                new SaveException("User with id '" + id + "' not found.")
            );
        }
        return accountUser;
    }

    public Optional<AccountUser> getAccountUserById(Long id) {
        return accountUserRepository.findById(id);
    }

    public Optional<AccountUser> getAccountUserByUuid(String uuid) {
        return accountUserRepository.findByUuid(uuid);
    }

    /**
     * Ensures an additional seat can be claimed for the given account, otherwise {@link SaveException} is thrown.
     */
    public void assertSeatAvailable(final Long accountId) throws SaveException {
        userSeatService.assertSeatAvailable(accountId);
    }

    /**
     * Removes an existing membership, addressed by {@link AccountUser#getId()}, from the given account.
     */
    public void removeMember(final Long accountUserId, final Long accountId, final Long currentUserId)
        throws DeleteException {
        accountMemberRemovalService.removeMember(accountUserId, accountId, currentUserId);
    }

    /**
     * Deletes the user (the shared login). Refused when no one is logged in or when the current user would delete
     * themselves.
     */
    public void deleteById(final Long userId, final Long currentUserId) throws DeleteException {
        // A null currentUserId refuses the delete. So does a currentUserId equal to the target.
        if (currentUserId != null) {
            if (currentUserId.equals(userId)) {
                throw new DeleteException("You cannot delete yourself!");
            }
            super.deleteById(userId);
        } else {
            throw new DeleteException("You are not logged in!");
        }
    }

    public AccountUserEditDTO getAccountUserEditDTOById(Long id) {
        return getAccountUserById(id)
            .map(this::toAccountUserEditDTOWithRoles)
            .orElse(null);
    }

    private AccountUserEditDTO toAccountUserEditDTOWithRoles(final AccountUser accountUser) {
        AccountUserEditDTO dto = accountUserMapper.toEditDTO(accountUser);
        if (accountUser.getAccountRoles() != null) {
            dto.setAccountRoles(
                accountUser
                    .getAccountRoles()
                    .stream()
                    .map(accountRoleMapper::toOverviewDTO)
                    .collect(Collectors.toSet())
            );
        }
        dto.setGroups(new java.util.HashSet<>(userGroupService.getMembershipOverviewDTOs(accountUser)));
        return dto;
    }

    public Collection<AccountUserOverviewDTO> getAccountUserOverviewDTOs(
        Long accountId,
        String filter,
        Boolean active,
        Pageable of
    ) {
        // the active flag narrows to active members; otherwise no status filter applies
        final Boolean activeFilter = active ? Boolean.TRUE : null;
        var page = StringUtils.isEmpty(filter)
            ? accountUserRepository.findOverviewDTOsByAccountId(accountId, activeFilter, of)
            : accountUserRepository.findOverviewDTOsByAccountIdAndFilter(accountId, "%" + filter + "%", activeFilter, of);

        // The name lookups below are batched over the ids of this page only, one query per kind
        // instead of one per row.
        java.util.List<Long> ids = page.stream().map(BaseDTO::getId).collect(Collectors.toList());

        // An empty page skips the batched queries and returns the empty content.
        if (!ids.isEmpty()) {
            Map<Long, java.util.Set<String>> groupNamesByUserId = new HashMap<>();
            accountUserRepository.findGroupNamesByAccountUserIds(ids).forEach(row -> {
                // row[0] is matched against the DTO id, so the map is keyed by membership id.
                Long userId = (Long) row[0];
                String groupName = (String) row[1];
                groupNamesByUserId.computeIfAbsent(userId, k -> new java.util.HashSet<>()).add(groupName);
            });
            page.forEach(dto ->
                dto.setGroupNames(groupNamesByUserId.getOrDefault(dto.getId(), java.util.Collections.emptySet()))
            );

            Map<Long, java.util.Set<String>> accountRoleNamesByUserId = new HashMap<>();
            accountUserRepository.findAccountRoleNamesByAccountUserIds(ids).forEach(row -> {
                Long userId = (Long) row[0];
                String roleName = (String) row[1];
                accountRoleNamesByUserId.computeIfAbsent(userId, k -> new java.util.HashSet<>()).add(roleName);
            });
            page.forEach(dto ->
                dto.setAccountRoleNames(
                    accountRoleNamesByUserId.getOrDefault(dto.getId(), java.util.Collections.emptySet())
                )
            );

            Map<Long, java.util.Set<String>> groupAccountRoleNamesByUserId = new HashMap<>();
            accountUserRepository
                .findGroupAccountRoleNamesByAccountUserIds(ids)
                .forEach(row -> {
                    Long userId = (Long) row[0];
                    String roleName = (String) row[1];
                    groupAccountRoleNamesByUserId
                        .computeIfAbsent(userId, k -> new java.util.HashSet<>())
                        .add(roleName);
                });
            // The effective names are the union of direct roles and roles reached through user
            // groups. A role reached both ways appears once.
            page.forEach(dto -> {
                var effective = new java.util.HashSet<String>();
                effective.addAll(
                    accountRoleNamesByUserId.getOrDefault(dto.getId(), java.util.Collections.emptySet())
                );
                effective.addAll(
                    groupAccountRoleNamesByUserId.getOrDefault(dto.getId(), java.util.Collections.emptySet())
                );
                dto.setEffectiveAccountRoleNames(effective);
            });
        }

        return page.getContent();
    }

    public Optional<AccountUserEditDTO> getAccountUserEditDTOByUuid(final String userUuid) {
        return getAccountUserByUuid(userUuid).map(this::toAccountUserEditDTOWithRoles);
    }

    /**
     * Like {@link #getAccountUserEditDTOByUuid(String)} but scoped to the account of the request: a membership of
     * another account stays out of reach.
     */
    public Optional<AccountUserEditDTO> getAccountUserEditDTOByUuid(
        final String userUuid,
        final Long accountId
    ) {
        return getAccountUserByUuid(userUuid)
            .filter(member -> member.getAccount() != null && member.getAccount().getId().equals(accountId))
            .map(this::toAccountUserEditDTOWithRoles);
    }

    public List<User> getUsersByAccountId(Long accountId) {
        return repository.findByAccountUsers_Account_Id(accountId);
    }

    public List<User> findAll() {
        return repository.findAll();
    }

    public Page<User> getUsers(String filter, Pageable pageRequest) {
        if (StringUtils.isEmpty(filter)) {
            return repository.findBy(pageRequest);
        }
        return repository.findByUsernameLikeIgnoreCase("%" + filter + "%", pageRequest);
    }

    /**
     * Creates an AccountUser membership for an existing user and account.
     * This allows the same user to be associated with multiple accounts.
     */
    @Transactional
    public AccountUser linkUserToAccount(
        User user,
        Account account,
        java.util.Set<Role> roles,
        MembershipStatus status,
        User invitedBy
    ) throws SaveException {
        java.util.Optional<AccountUser> existing = accountUserRepository.findByAccountIdAndUser_Id(account.getId(), user.getId());
        if (existing.isPresent()) {
            throw new IllegalArgumentException("User is already linked to this account");
        }
        // Only an ACTIVE membership claims a seat. Any other status is linked without a seat
        // check.
        if (status == MembershipStatus.ACTIVE) {
            userSeatService.assertSeatAvailable(account.getId());
        }
        AccountUser accountUser = accountUserFactory.buildAccountUser(user, account, null, status, invitedBy);
        // Null or empty roles fall back to USER. Set.of yields an unmodifiable set.
        accountUser.setRoles(roles != null && !roles.isEmpty() ? roles : Set.of(Role.USER));
        accountUser = accountUserRepository.save(accountUser);

        // The event is sent after the save, once the membership has an id.
        eventPublisher.publishEvent(new AccountMemberAddedEvent(account.getId(), accountUser.getId()));

        return accountUser;
    }

    /**
     * Gets an AccountUserOverviewDTO by uuid with group names and account role names populated.
     */
    public AccountUserOverviewDTO getAccountUserOverviewDTOByUuid(final String uuid) {
        return accountUserRepository
            .findOverviewDTOByUuid(uuid)
            .map(dto -> {
                dto.setGroupNames(new java.util.HashSet<>(accountUserRepository.findGroupNamesByUuid(uuid)));
                // As in the paged overview, the effective set is the direct roles plus those
                // reached through groups.
                var directRoles = new java.util.HashSet<String>(accountUserRepository.findAccountRoleNamesByUuid(uuid));
                dto.setAccountRoleNames(directRoles);
                var effective = new java.util.HashSet<String>(directRoles);
                effective.addAll(accountUserRepository.findGroupAccountRoleNamesByUuid(uuid));
                dto.setEffectiveAccountRoleNames(effective);
                return dto;
            })
            .orElse(null);
    }

    public List<EffectiveRoleEntryDTO> getEffectiveRoleEntries(final Long accountUserId) {
        var entries = new java.util.ArrayList<EffectiveRoleEntryDTO>();
        accountUserRepository.findDirectAccountRoleNamesById(accountUserId).forEach(roleName ->
            entries.add(new EffectiveRoleEntryDTO(roleName, true, null))
        );
        accountUserRepository.findGroupAccountRoleEntriesById(accountUserId).forEach(row ->
            entries.add(new EffectiveRoleEntryDTO((String) row[0], false, (String) row[1]))
        );
        // Entries sort by role name, then by group name with null first. A directly assigned role
        // therefore precedes the group-derived entries of the same name.
        entries.sort(
            NameOrder.byName(EffectiveRoleEntryDTO::roleName).thenComparing(
                EffectiveRoleEntryDTO::groupName,
                java.util.Comparator.nullsFirst(NameOrder.byName(java.util.function.Function.identity()))
            )
        );
        return entries;
    }
}
