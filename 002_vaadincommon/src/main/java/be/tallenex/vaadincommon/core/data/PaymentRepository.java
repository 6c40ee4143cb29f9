/*
 * Spring Data repository for Payment rows. Derived finders look payments up by provider id,
 * account, license, status, type, entity reference or creation range. JPQL queries return the
 * latest status of a license, expired OPEN or PENDING payments, PAID but unprocessed payments, and
 * an account's paid history newest first. The count methods give totals by status without loading
 * entities.
 */
package be.tallenex.vaadincommon.core.data;

import be.tallenex.vaadincommon.core.payment.PaymentStatus;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PaymentRepository extends AbstractRepository<Payment> {

	Optional<Payment> findByProviderPaymentId(String providerPaymentId);

	List<Payment> findByAccountOrderByCreatedAtDesc(Account account);

	List<Payment> findByLicenseOrderByCreatedAtDesc(License license);

	/**
	 * The status of a license's most recent payment, fetched without loading the
	 * License entity.
	 */
	@Query("SELECT p.status FROM Payment p WHERE p.license.id = :licenseId ORDER BY p.createdAt DESC LIMIT 1")
	Optional<PaymentStatus> findLatestStatusByLicenseId(@Param("licenseId") Long licenseId);

	List<Payment> findByStatus(PaymentStatus status);

	List<Payment> findByAccountAndStatus(Account account, PaymentStatus status);

	/**
	 * Matches OPEN and PENDING payments whose expiresAt lies strictly before the given time. A
	 * null expiresAt never matches.
	 */
	@Query("SELECT p FROM Payment p WHERE p.status IN ('OPEN', 'PENDING') AND p.expiresAt < :now")
	List<Payment> findExpiredOpenPayments(@Param("now") LocalDateTime now);

	/**
	 * Returns PAID payments whose processed flag is still false.
	 */
	@Query("SELECT p FROM Payment p WHERE p.status = 'PAID' AND p.processed = false")
	List<Payment> findUnprocessedSuccessfulPayments();

	List<Payment> findByPaymentType(String paymentType);

	List<Payment> findByEntityReference(String entityReference);

	Optional<Payment> findByPaymentTypeAndEntityReference(String paymentType, String entityReference);

	List<Payment> findByCreatedAtBetweenOrderByCreatedAtDesc(LocalDateTime start, LocalDateTime end);

	@Query("SELECT p FROM Payment p WHERE p.account = :account AND p.status = 'PAID' ORDER BY p.paidAt DESC")
	List<Payment> findSuccessfulPaymentsByAccount(@Param("account") Account account);

	long countByStatus(PaymentStatus status);

	long countByAccountAndStatus(Account account, PaymentStatus status);

}
