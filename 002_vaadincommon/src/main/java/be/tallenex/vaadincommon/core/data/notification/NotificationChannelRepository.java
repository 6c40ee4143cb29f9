/*
 * Spring Data JPA repository for notification channels, where each query is derived from its
 * method name (by code or by the active flag).
 */
package be.tallenex.vaadincommon.core.data.notification;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NotificationChannelRepository extends JpaRepository<NotificationChannel, Long> {
    Optional<NotificationChannel> findByCode(String code);

    List<NotificationChannel> findByActiveTrue();

    /**
     * Returns only active channels, in ascending display order.
     */
    List<NotificationChannel> findByActiveTrueOrderByDisplayOrder();

    boolean existsByCode(String code);
}
