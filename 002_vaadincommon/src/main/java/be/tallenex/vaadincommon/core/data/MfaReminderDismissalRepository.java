/*
 * Spring Data repository that checks whether a dismissal row exists for a user.
 */
package be.tallenex.vaadincommon.core.data;

public interface MfaReminderDismissalRepository extends AbstractRepository<MfaReminderDismissal> {

	boolean existsByUserId(Long userId);

}
