/*
 * Spring Data JPA repository for `UserNotificationSettings`, looked up by user entity or by user
 * id.
 */
package be.tallenex.vaadincommon.core.data.notification;

import be.tallenex.vaadincommon.core.data.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserNotificationSettingsRepository extends JpaRepository<UserNotificationSettings, Long> {
    Optional<UserNotificationSettings> findByUser(User user);

    /**
     * `UserId` resolves to the nested path `user.id`, so a caller can query by id alone.
     */
    Optional<UserNotificationSettings> findByUserId(Long userId);

    boolean existsByUserId(Long userId);
}
