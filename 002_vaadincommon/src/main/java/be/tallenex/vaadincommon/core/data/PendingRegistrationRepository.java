/*
 * Spring Data repository for pending registrations, found by email ignoring case or by token, with
 * a bulk purge of old requests.
 */
package be.tallenex.vaadincommon.core.data;

import java.time.Instant;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface PendingRegistrationRepository extends JpaRepository<PendingRegistration, Long> {

	Optional<PendingRegistration> findByEmailIgnoreCase(String email);

	Optional<PendingRegistration> findByToken(String token);

	/**
	 * Bulk JPQL delete that bypasses the persistence context and returns the number of rows
	 * removed. Rows requested exactly at the cutoff are kept.
	 */
	@Modifying
	@Transactional
	@Query("delete from PendingRegistration p where p.requestedAt < :cutoff")
	int deleteRequestedBefore(@Param("cutoff") Instant cutoff);

}
