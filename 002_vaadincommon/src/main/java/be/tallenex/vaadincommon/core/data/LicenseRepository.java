package be.tallenex.vaadincommon.core.data;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * In these queries, "current" means a start date and end date around now, plus a status of TRIAL,
 * ACTIVE or EXPIRING_SOON.
 */
public interface LicenseRepository extends AbstractRepository<License> {

	/**
	 * Selects the account's current license: highest formula display order first,
	 * then the latest end date, and finally the most recently created one.
	 */
	String CURRENT_LICENCE_OF_ACCOUNT = " FROM License l "
			+ "WHERE l.account.id = :accountId "
			+ "AND l.startDate <= CURRENT_TIMESTAMP "
			+ "AND l.endDate >= CURRENT_TIMESTAMP "
			+ "AND (l.status = 'TRIAL' OR l.status = 'ACTIVE' OR l.status = 'EXPIRING_SOON') "
			+ "ORDER BY l.subscriptionFormula.displayOrder DESC, l.endDate DESC, l.creationDate DESC "
			+ "LIMIT 1";

	/**
	 * The fragment begins with a space so it can follow any select clause. Both queries share it
	 * so the entity and the row always pick the same license. Navigating l.subscriptionFormula is
	 * an inner join, so a license without a formula never qualifies.
	 */
	@Query("SELECT l" + CURRENT_LICENCE_OF_ACCOUNT)
	Optional<License> findCurrentLicenseForAccount(@Param("accountId") Long accountId);

	/**
	 * The same row, projected to a {@link LicenseDetailsRow} without loading the
	 * License entity.
	 */
	@Query("SELECT new be.tallenex.vaadincommon.core.data.LicenseDetailsRow(l.id, l.status, l.startDate, l.endDate, l.dimensionCounts)"
			+ CURRENT_LICENCE_OF_ACCOUNT)
	Optional<LicenseDetailsRow> findCurrentLicenseRowForAccount(@Param("accountId") Long accountId);

	/**
	 * The feature codes of the license's subscription formula, ordered by display
	 * order and value.
	 */
	@Query("SELECT i.value FROM License l JOIN l.subscriptionFormula f JOIN f.features i " +
			"WHERE l.id = :licenseId " +
			"ORDER BY i.displayOrder, i.value")
	List<String> findFeatureCodesOfLicense(@Param("licenseId") Long licenseId);

	/**
	 * Finds the account's most recent active license for a specific user group.
	 *
	 * @param accountId the account ID
	 * @param groupId the user group ID (must not be null)
	 * @return the most recent active license for the group, or empty if none found
	 */
	@Query("SELECT l FROM License l " +
			"WHERE l.account.id = :accountId " +
			"AND l.userGroup.id = :groupId " +
			"AND l.startDate <= CURRENT_TIMESTAMP " +
			"AND l.endDate >= CURRENT_TIMESTAMP " +
			"AND (l.status = 'TRIAL' OR l.status = 'ACTIVE' OR l.status = 'EXPIRING_SOON') " +
			"ORDER BY l.creationDate DESC " +
			"LIMIT 1")
	Optional<License> findCurrentLicenseInGroup(@Param("accountId") Long accountId, @Param("groupId") Long groupId);

	/**
	 * Finds the account's most recent active account-wide license (no user group).
	 *
	 * @param accountId the account ID
	 * @return the most recent active account-wide license, or empty if none found
	 */
    @Query("SELECT l FROM License l " +
            "WHERE l.account.id = :accountId " +
            "AND l.userGroup IS NULL " +
            "AND l.startDate <= CURRENT_TIMESTAMP " +
            "AND l.endDate >= CURRENT_TIMESTAMP " +
            "AND (l.status = 'TRIAL' OR l.status = 'ACTIVE' OR l.status = 'EXPIRING_SOON') " +
            "ORDER BY l.creationDate DESC " +
            "LIMIT 1")
    Optional<License> findCurrentLicenseWithoutGroup(@Param("accountId") Long accountId);

	/**
	 * All user groups of the account that hold a license that has not ended and
	 * is live (TRIAL/ACTIVE/EXPIRING_SOON) or awaiting payment.
	 */
	@Query("SELECT DISTINCT l.userGroup.id FROM License l " +
			"WHERE l.account.id = :accountId " +
			"AND l.userGroup IS NOT NULL " +
			"AND l.endDate >= CURRENT_TIMESTAMP " +
			"AND l.status IN ('TRIAL', 'ACTIVE', 'EXPIRING_SOON', 'PENDING_PAYMENT')")
	Set<Long> findLicenceGroupIds(@Param("accountId") Long accountId);

	/**
	 * Returns licenses of every status and date; none are filtered out.
	 */
	List<License> findByUserGroup_Id(Long userGroupId);

	List<License> findByAccount(Account account);

	List<License> findByAccountAndStatus(Account account, LicenseStatus status);

	List<License> findByStatus(LicenseStatus status);

	/**
	 * The end date must lie strictly before the given date. Licenses already notified, or in the
	 * excluded status, are left out.
	 */
	List<License> findByEndDateBeforeAndExpirationNotificationSentFalseAndStatusNot(LocalDate endDate,
			LicenseStatus excludedStatus);

	/**
	 * The comparison is strict, so a license ending on the given date is not yet counted as
	 * expired.
	 */
	@Query("SELECT l FROM License l WHERE l.endDate < :now AND (l.status = 'ACTIVE' OR l.status = 'TRIAL' OR l.status = 'EXPIRING_SOON')")
	List<License> findExpiredLicensesWithActiveStatus(@Param("now") LocalDate now);

	/**
	 * Both bounds are exclusive, so licenses ending on now or on warningDate are skipped. Only
	 * ACTIVE licenses qualify, so EXPIRING_SOON ones are not picked up again.
	 */
	@Query("SELECT l FROM License l WHERE l.endDate > :now AND l.endDate < :warningDate AND l.status = 'ACTIVE'")
	List<License> findLicensesAboutToExpire(@Param("now") LocalDate now, @Param("warningDate") LocalDate warningDate);
	
	/**
	 * Find cancelled licenses with remaining credit.
	 */
	@Query("SELECT l FROM License l WHERE l.account = :account AND l.status = 'CANCELLED' AND l.openCredit > 0 ORDER BY l.cancelledDate ASC")
	List<License> findCancelledLicensesWithOpenCredit(@Param("account") Account account);
	
	/**
	 * Find future active licenses.
	 */
	@Query("SELECT l FROM License l WHERE l.account = :account AND l.startDate > :now AND l.status = 'ACTIVE' ORDER BY l.startDate ASC")
	List<License> findFutureActiveLicenses(@Param("account") Account account, @Param("now") LocalDate now);

	/**
	 * Live licenses with a price not fully covered by used credit that carry no
	 * paid payment.
	 */
	@Query("SELECT new be.tallenex.vaadincommon.core.data.UnpaidLicense(l.id, l.account.id, l.startDate, l.endDate, l.price) "
			+ "FROM License l "
			+ "WHERE (l.status = 'ACTIVE' OR l.status = 'EXPIRING_SOON') "
			+ "AND l.price > 0 "
			+ "AND (l.usedCredit IS NULL OR l.usedCredit < l.price) "
			+ "AND NOT EXISTS (SELECT p FROM Payment p WHERE p.license = l AND p.status = 'PAID') "
			+ "ORDER BY l.account.id, l.id")
	List<UnpaidLicense> findUnpaidLicensesInUse();

	/**
	 * Licenses created before {@code createdBefore} that are still waiting for a
	 * payment, yet carry no open, pending or paid payment.
	 */
	@Query("SELECT new be.tallenex.vaadincommon.core.data.UnpaidLicense(l.id, l.account.id, l.startDate, l.endDate, l.price) "
			+ "FROM License l "
			+ "WHERE l.status = 'PENDING_PAYMENT' "
			+ "AND l.creationDate < :createdBefore "
			+ "AND NOT EXISTS (SELECT p FROM Payment p WHERE p.license = l AND p.status IN ('OPEN', 'PENDING', 'PAID')) "
			+ "ORDER BY l.account.id, l.id")
	List<UnpaidLicense> findPendingLicensesWithoutLivePayment(@Param("createdBefore") LocalDateTime createdBefore);
}
