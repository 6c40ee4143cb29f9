package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.LicenseRepository;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.data.UserGroupRepository;
import be.tallenex.vaadincommon.core.dto.EffectivePermissionsDTO;
import be.tallenex.vaadincommon.core.security.LicensePermissionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Computes <em>why</em> a member or group holds its permissions, for the effective-permissions panel.
 * The rule lives in {@link EffectivePermissions}.
 */
@Service
@Transactional(readOnly = true)
public class EffectivePermissionService {

    private final AccountUserRepository accountUserRepository;
    private final UserGroupRepository userGroupRepository;
    private final LicensePermissionProvider licensePermissionProvider;
    private final MemberLicenseService memberLicenseService;
    private final LicenseRepository licenseRepository;

    public EffectivePermissionService(AccountUserRepository accountUserRepository,
                                      UserGroupRepository userGroupRepository,
                                      LicensePermissionProvider licensePermissionProvider,
                                      MemberLicenseService memberLicenseService,
                                      LicenseRepository licenseRepository) {
        this.accountUserRepository = accountUserRepository;
        this.userGroupRepository = userGroupRepository;
        this.licensePermissionProvider = licensePermissionProvider;
        this.memberLicenseService = memberLicenseService;
        this.licenseRepository = licenseRepository;
    }

    /**
     * The permission panel of a member of the given account.
     *
     * <p>Granted permissions are the direct role grants and the active-group grants of the member;
     * a permission granted twice is one entry carrying both sources. Inactive permissions are
     * judged against the account's grantable permissions and, when the account uses licence
     * groups, against the member's own current licence.
     */
    public EffectivePermissionsDTO forAccountUser(Long accountUserId, Long accountId) {
        // A member of another account is reported as unknown, with no difference from a missing
        // id.
        AccountUser member = accountUserRepository.findById(accountUserId)
                .filter(found -> inAccount(found.getAccount(), accountId))
                .orElseThrow(() -> new IllegalArgumentException("Unknown member " + accountUserId));
        List<EffectivePermissions.Row> rows = new ArrayList<>();
        // Direct rows are [role, permission]. Group rows are [role, group, permission]. The casts
        // depend on these positions.
        accountUserRepository.findDirectRolePermissionsById(accountUserId)
                .forEach(row -> rows.add(new EffectivePermissions.Row((String) row[0], null, (String) row[1])));
        accountUserRepository.findActiveGroupRolePermissionsById(accountUserId)
                .forEach(row -> rows.add(new EffectivePermissions.Row((String) row[0], (String) row[1], (String) row[2])));

        Account account = member.getAccount();
        // No member limit without licence groups; a member without a current licence gets an empty limit.
        Set<String> memberGrantable = memberLicenseService.licenceGroupIds(accountId).isEmpty()
                ? null
                : memberLicenseService.currentLicenseForMember(accountId, member.getUser().getId())
                        .map(licence -> licensePermissionProvider.getGrantablePermissions(account, licence))
                        .orElse(Set.of());
        // Null roles are treated as no roles.
        Set<Role> roles = member.getRoles() != null ? member.getRoles() : Set.of();
        // A system administrator counts as an administrator even without the ADMIN role.
        boolean administrator = roles.contains(Role.ADMIN) || member.getUser().isSystemAdmin();
        // Login needs both an active membership and a login-enabled user.
        boolean loginAllowed = member.getStatus() == MembershipStatus.ACTIVE
                && member.getUser().isLoginEnabled();
        return new EffectivePermissionsDTO(administrator, loginAllowed,
                EffectivePermissions.compute(rows,
                        licensePermissionProvider.getGrantablePermissions(account),
                        memberGrantable));
    }

    /**
     * The permission panel of a user group of the given account — its role grants only.
     *
     * <p>When the group is a licence group, its current licence limits the grantable permissions;
     * without a current licence the limit is empty.
     */
    public EffectivePermissionsDTO forUserGroup(Long groupId, Long accountId) {
        UserGroup group = userGroupRepository.findById(groupId)
                .filter(found -> inAccount(found.getAccount(), accountId))
                .orElseThrow(() -> new IllegalArgumentException("Unknown group " + groupId));
        List<EffectivePermissions.Row> rows = userGroupRepository.findRolePermissionsById(groupId).stream()
                .map(row -> new EffectivePermissions.Row((String) row[0], null, (String) row[1]))
                .toList();
        Account account = group.getAccount();
        // Only licence groups get a limit. For other groups it is null.
        Set<String> licenceGrantable = memberLicenseService.licenceGroupIds(accountId).contains(groupId)
                ? licenseRepository.findCurrentLicenseInGroup(accountId, groupId)
                        .map(licence -> licensePermissionProvider.getGrantablePermissions(account, licence))
                        .orElse(Set.of())
                : null;
        // A group has no login, so it is never an administrator and always counts as login-allowed.
        return new EffectivePermissionsDTO(false, true,
                EffectivePermissions.compute(rows,
                        licensePermissionProvider.getGrantablePermissions(account),
                        licenceGrantable));
    }

    private static boolean inAccount(Account account, Long accountId) {
        // A null account or a null accountId never matches.
        return account != null && accountId != null && accountId.equals(account.getId());
    }
}
