package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseRepository;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.data.UserGroupMembership;
import be.tallenex.vaadincommon.core.data.UserGroupMembershipRepository;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.SaveException;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resolves the license relevant for one specific member of an account, and enforces that a member
 * belongs to at most one licence group. Members of a licence group get the licence of that group
 * instead of the account-wide current licence.
 */
@Service
@Transactional(readOnly = true)
public class MemberLicenseService {

	private final LicenseRepository licenseRepository;
	private final AccountUserRepository accountUserRepository;
	private final UserGroupMembershipRepository membershipRepository;

	public MemberLicenseService(LicenseRepository licenseRepository,
	                            AccountUserRepository accountUserRepository,
	                            UserGroupMembershipRepository membershipRepository) {
		this.licenseRepository = licenseRepository;
		this.accountUserRepository = accountUserRepository;
		this.membershipRepository = membershipRepository;
	}

	/**
	 * The current license of the member: unknown members and system admins get the account licence,
	 * members of a licence group get their group's licence, and all other members get the account's
	 * licence that is not tied to a group.
	 */
	public Optional<License> currentLicenseForMember(Long accountId, Long userId) {
		Optional<AccountUser> member = accountUserRepository.findByAccountIdAndUser_Id(accountId,
				userId);
		// Unknown members and SYSTEM_ADMIN users get the account's current license, whatever
		// groups exist.
		if (member.isEmpty() || isBackOfficeUser(member.get())) {
			return licenseRepository.findCurrentLicenseForAccount(accountId);
		}
		Set<Long> licenceGroups = licenceGroupIds(accountId);
		// If the account has no licence groups at all, everyone gets the license that has no
		// group.
		if (licenceGroups.isEmpty()) {
			return licenseRepository.findCurrentLicenseWithoutGroup(accountId);
		}
		// A member of a licence group gets only that group's license. If the group has no current
		// license, the result is empty and there is no fallback to the ungrouped license.
		return licenceGroupOf(member.get(), licenceGroups)
				.map(ug -> licenseRepository.findCurrentLicenseInGroup(accountId, ug.getId()))
				// members of no licence group get the licence that has no group
				.orElseGet(() -> licenseRepository.findCurrentLicenseWithoutGroup(accountId));
	}

	/**
	 * All licence-group ids of an account (empty = no licence group exists).
	 */
	public Set<Long> licenceGroupIds(Long accountId) {
		return licenseRepository.findLicenceGroupIds(accountId);
	}

	/**
	 * The member's licence group, if he has an active membership in one.
	 */
	public Optional<UserGroup> licenceGroupOf(AccountUser member) {
		return licenceGroupOf(member, licenceGroupIds(member.getAccount().getId()));
	}

	private Optional<UserGroup> licenceGroupOf(AccountUser member, Set<Long> licenceGroupIds) {
		// With no licence groups, the membership query is skipped.
		if (licenceGroupIds.isEmpty()) {
			return Optional.empty();
		}
		// Only ACTIVE memberships count. If several match, the first returned wins, which is why
		// assertAtMostOneLicenceGroup guards saves.
		return membershipRepository.findByAccountUserAndStatus(member, MembershipStatus.ACTIVE)
				.stream()
				.map(UserGroupMembership::getGroup)
				.filter(g -> licenceGroupIds.contains(g.getId()))
				.findFirst();
	}

	/**
	 * A member may belong to at most one licence group. Rejects the change when
	 * {@code groupsAfterwards} contains more than one licence group. {@code groupsAfterwards} must be
	 * the complete intended membership.
	 */
	public void assertAtMostOneLicenceGroup(AccountUser member, Collection<UserGroup> groupsAfterwards)
			throws SaveException {
		Set<Long> licenceGroupIds = this.licenceGroupIds(member.getAccount().getId());
		List<UserGroup> licenceGroupsAfter = groupsAfterwards.stream()
				.filter(g -> licenceGroupIds.contains(g.getId()))
				.toList();
		// Zero or one licence group is accepted. More than one is rejected, and the message names
		// the first of them.
		if (licenceGroupsAfter.size() > 1) {
			throw new SaveException(Translations.translate(
					"license.group.one-licence-only", licenceGroupsAfter.getFirst().getName()));
		}
	}

	private static boolean isBackOfficeUser(AccountUser accountUser) {
		// Null roles mean the user is not treated as a back-office user.
		return accountUser.getRoles() != null && accountUser.getRoles()
				.contains(Role.SYSTEM_ADMIN);
	}
}
