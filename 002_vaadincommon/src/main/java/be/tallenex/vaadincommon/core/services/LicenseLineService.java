/*
 * Keeps an account's licenses grouped into named lines, each line tied to a user group. Renaming
 * sets a new name on every license of the account that the given license's line contains, and on
 * that license's group. Opening a new line first moves the account's live ungrouped licenses into
 * a new group shared with the account's active users. It then gives the opening license its own
 * group, saves the license and publishes a license-changed event.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.GroupRole;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseLine;
import be.tallenex.vaadincommon.core.data.LicenseRepository;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.data.UserGroupFactory;
import be.tallenex.vaadincommon.core.data.UserGroupMembershipFactory;
import be.tallenex.vaadincommon.core.data.UserGroupMembershipRepository;
import be.tallenex.vaadincommon.core.data.UserGroupRepository;
import be.tallenex.vaadincommon.core.event.LicenseChangedEvent;

import java.util.List;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages license lines: renaming a line and opening a new one.
 * Renaming updates all licenses and the group of a line, keeping them in sync.
 *
 * <p><b>Transactions.</b> The class is {@link Transactional @Transactional} and owns the
 * boundary of its write operations ({@link #rename}, {@link #openNewLine}).
 */
@Service
@Transactional
public class LicenseLineService {

    /** The product's default line name: the license name, else the formula's. */
    public static String defaultLineName(License license) {
        // A null or blank license name, such as "  ", falls back to the subscription formula's
        // name, so the formula must be set in that case.
        return license.getName() != null && !license.getName().isBlank()
                ? license.getName()
                : license.getSubscriptionFormula().getName();
    }

    private final LicenseRepository licenseRepository;
    private final UserGroupRepository userGroupRepository;
    private final UserGroupMembershipRepository membershipRepository;
    private final AccountUserRepository accountUserRepository;
    private final UserGroupMembershipFactory membershipFactory;
    private final be.tallenex.vaadincommon.core.data.UserGroupFactory userGroupFactory;
    private final ApplicationEventPublisher eventPublisher;

    public LicenseLineService(
            LicenseRepository licenseRepository,
            UserGroupRepository userGroupRepository,
            UserGroupMembershipRepository membershipRepository,
            AccountUserRepository accountUserRepository,
            UserGroupMembershipFactory membershipFactory,
            be.tallenex.vaadincommon.core.data.UserGroupFactory userGroupFactory,
            ApplicationEventPublisher eventPublisher
    ) {
        this.licenseRepository = licenseRepository;
        this.userGroupRepository = userGroupRepository;
        this.membershipRepository = membershipRepository;
        this.accountUserRepository = accountUserRepository;
        this.membershipFactory = membershipFactory;
        this.userGroupFactory = userGroupFactory;
        this.eventPublisher = eventPublisher;
    }

    public void rename(License license, String name) {
        // The line is derived from the given license, and only licenses of the same account that
        // it contains get the new name.
        LicenseLine line = LicenseLine.of(license);
        licenseRepository.findByAccount(license.getAccount()).stream()
                .filter(line::contains)
                .forEach(member -> member.setName(name));
        // A license without a group only has its name changed, and no group is saved.
        if (license.getUserGroup() != null) {
            license.getUserGroup().setName(name);
            userGroupRepository.save(license.getUserGroup());
        }
    }

    /**
     * Moves the account's live licenses without a group (named {@code existingLineName},
     * or, failing that, the first one's default name) into a new group holding the
     * memberships of its active non-system-admin users, then gives {@code opening} a
     * fresh group of its own.
     */
    public UserGroup openNewLine(License opening, String existingLineName) {
        Account account = opening.getAccount();
        // Candidates are the licenses the ungrouped line contains, minus cancelled and expired
        // ones; if none remain, no extra group or memberships are created.
        List<License> withoutGroup = licenseRepository.findByAccount(account).stream()
                .filter(LicenseLine.withoutGroup()::contains)
                .filter(license -> license.getStatus() != LicenseStatus.CANCELLED
                        && license.getStatus() != LicenseStatus.EXPIRED)
                .toList();
        if (!withoutGroup.isEmpty()) {
            // A null or blank existingLineName falls back to the first candidate's default name.
            String name = existingLineName == null || existingLineName.isBlank()
                    ? defaultLineName(withoutGroup.getFirst())
                    : existingLineName;
            UserGroup existingGroup = newGroup(account, name);
            withoutGroup.forEach(license -> {
                license.setUserGroup(existingGroup);
                license.setName(name);
            });
            // Every active account user gets an active MEMBER membership in the new group, except
            // users whose roles include SYSTEM_ADMIN; a null role set counts as not admin.
            accountUserRepository.findByAccountId(account.getId()).stream()
                    .filter(member -> member.getStatus() == MembershipStatus.ACTIVE)
                    .filter(member -> member.getRoles() == null || !member.getRoles().contains(Role.SYSTEM_ADMIN))
                    .forEach(member -> membershipRepository.save(membershipFactory.buildUserGroupMembership(
                            member, existingGroup, GroupRole.MEMBER, MembershipStatus.ACTIVE, null)));
        }
        // If the opening license was among the candidates, this replaces the group set above, but
        // the name assigned there stays.
        UserGroup group = newGroup(account, defaultLineName(opening));
        opening.setUserGroup(group);
        // The flag is cleared before the save, so the stored license no longer carries it.
        opening.setOpensNewLine(false);
        licenseRepository.save(opening);
        // Published only after the opening license is saved, with the account id and the PURCHASE
        // tag.
        eventPublisher.publishEvent(new LicenseChangedEvent(account.getId(), "PURCHASE"));
        return group;
    }

    private UserGroup newGroup(Account account, String name) {
        UserGroup group = userGroupFactory.buildUserGroup();
        group.setAccount(account);
        group.setName(name);
        // The saved instance is returned, and callers attach licenses and memberships to that
        // instance.
        return userGroupRepository.save(group);
    }
}
