package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.DeleteException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.PersistenceException;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes one member's login from an account: the membership row, and — when the account was their
 * last — the user themselves.
 */
@Service
public class AccountMemberRemovalService {

    @PersistenceContext
    private EntityManager entityManager;

    private final ApplicationEventPublisher eventPublisher;

    public AccountMemberRemovalService(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * @param accountUserId the membership to remove
     * @param accountId     the account it must belong to — guarding against a member id from a
     *                      different account
     * @param currentUserId whoever is asking; they cannot remove themselves
     * @throws DeleteException when the member is unknown, is themselves, or still owns data
     */
    @Transactional(rollbackFor = DeleteException.class)
    public void removeMember(Long accountUserId, Long accountId, Long currentUserId) throws DeleteException {
        // A null id is treated like an unknown member without querying.
        AccountUser accountUser = accountUserId == null ? null : entityManager.find(AccountUser.class, accountUserId);
        // A member of another account gets the same not-found message as an unknown id.
        if (accountUser == null || accountUser.getAccount() == null
                || !accountUser.getAccount().getId().equals(accountId)) {
            throw new DeleteException(Translations.translate("accountusers.delete.not-found"));
        }
        User user = accountUser.getUser();
        if (user.getId().equals(currentUserId)) {
            throw new DeleteException(Translations.translate("accountusers.delete.self"));
        }

        // The count includes the membership being removed, so 1 means this account is the user's
        // last one.
        long memberships = entityManager
                .createQuery("SELECT COUNT(au) FROM AccountUser au WHERE au.user = :user", Long.class)
                .setParameter("user", user)
                .getSingleResult();
        boolean removesUser = memberships == 1;

        // Foreign-key failures become a DeleteException, and rollbackFor then undoes the whole
        // removal, including the event listeners' work in this transaction.
        try {
            // Published before anything is removed, so listeners still see the membership.
            eventPublisher.publishEvent(new AccountMemberRemovingEvent(accountId, accountUser.getId(), user.getId(), removesUser));

            removeMembership(accountUser, user);
            if (removesUser) {
                removeLogin(user);
            }
            // Flush now so constraint violations surface here rather than at commit.
            entityManager.flush();
        } catch (DataIntegrityViolationException | PersistenceException e) {
            throw new DeleteException(Translations.translate("accountusers.delete.has-data"), e);
        }
    }

    /**
     * Rows pointing at the membership are bulk-deleted first. Bulk JPQL bypasses the persistence
     * context, so the user's collection is updated by hand to stop it from still holding the
     * removed entity.
     */
    private void removeMembership(AccountUser accountUser, User user) {
        entityManager.createQuery("DELETE FROM UserGroupMembership m WHERE m.accountUser = :member")
                .setParameter("member", accountUser)
                .executeUpdate();
        entityManager.createQuery("DELETE FROM UserUiState s WHERE s.accountUserId = :id")
                .setParameter("id", accountUser.getId())
                .executeUpdate();

        user.getAccountUsers().remove(accountUser);
        entityManager.remove(accountUser);
    }

    /**
     * Every reference to the user is nulled, and every dependent row deleted, before the user row
     * is removed. Otherwise the flush fails on a foreign key and the removal is reported as
     * has-data.
     */
    private void removeLogin(User user) {
        // Inviter links are nullified rather than remapped.
        entityManager.createQuery("UPDATE AccountUser au SET au.invitedBy = null WHERE au.invitedBy = :user")
                .setParameter("user", user)
                .executeUpdate();
        entityManager.createQuery("UPDATE UserGroupMembership m SET m.invitedBy = null WHERE m.invitedBy = :user")
                .setParameter("user", user)
                .executeUpdate();

        // Accounts reference their creator directly.
        entityManager.createQuery("UPDATE Account a SET a.createdBy = null WHERE a.createdBy = :user")
                .setParameter("user", user)
                .executeUpdate();

        // Bulk delete MFA material and settings before the user row goes.
        entityManager.createQuery("DELETE FROM MfaRecoveryCode c WHERE c.userMfa.user = :user")
                .setParameter("user", user)
                .executeUpdate();
        // Fixed entity names are concatenated into the JPQL. Each must map a `user` association.
        // Recovery codes are deleted above because they reference UserMfa.
        for (String entity : new String[]{"UserMfa", "PushSubscription", "NotificationPreference", "UserNotificationSettings"}) {
            entityManager.createQuery("DELETE FROM " + entity + " e WHERE e.user = :user")
                    .setParameter("user", user)
                    .executeUpdate();
        }
        // Keyed by user id or username rather than by a user reference.
        entityManager.createQuery("DELETE FROM MfaReminderDismissal d WHERE d.userId = :id")
                .setParameter("id", user.getId())
                .executeUpdate();
        entityManager.createQuery("DELETE FROM MfaTrustedRememberMe t WHERE t.username = :username")
                .setParameter("username", user.getUsername())
                .executeUpdate();

        entityManager.remove(user);
    }
}
