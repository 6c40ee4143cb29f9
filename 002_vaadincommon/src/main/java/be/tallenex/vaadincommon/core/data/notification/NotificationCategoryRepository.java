/*
 * Spring Data JPA repository for notification categories, where each query is derived from its
 * method name (by code, by group, or by the active flag).
 */
package be.tallenex.vaadincommon.core.data.notification;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NotificationCategoryRepository extends JpaRepository<NotificationCategory, Long> {
    Optional<NotificationCategory> findByCode(String code);

    List<NotificationCategory> findByActiveTrue();

    /**
     * Active categories come back sorted by group name, then by display order within each group.
     */
    List<NotificationCategory> findByActiveTrueOrderByGroupNameAscDisplayOrderAsc();

    List<NotificationCategory> findByGroupName(String groupName);

    List<NotificationCategory> findByGroupNameAndActiveTrue(String groupName);

    boolean existsByCode(String code);
}
