/*
 * Spring Data JPA repository for per-user notification preferences, each linking a user, a
 * category and a channel. Lookups accept either entities or ids and codes, and queries with
 * `@Query` use JPQL.
 */
package be.tallenex.vaadincommon.core.data.notification;

import be.tallenex.vaadincommon.core.data.User;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NotificationPreferenceRepository extends JpaRepository<NotificationPreference, Long> {
    /**
     * The fetch joins load category and channel in the same query, so reading them after the
     * session closes needs no further loads. `LEFT` keeps preferences whose category or channel is
     * null.
     */
    @Query(
            "SELECT np FROM NotificationPreference np LEFT JOIN FETCH np.category LEFT JOIN FETCH np.channel WHERE np.user = :user"
    )
    List<NotificationPreference> findByUserWithCategoryAndChannel(@Param("user") User user);

    List<NotificationPreference> findByUser(User user);

    List<NotificationPreference> findByUserId(Long userId);

    Optional<NotificationPreference> findByUserAndCategoryAndChannel(
            User user,
            NotificationCategory category,
            NotificationChannel channel
    );

    /**
     * Spring Data resolves `UserId`, `CategoryCode` and `ChannelCode` as the nested paths
     * `user.id`, `category.code` and `channel.code`. No entities need loading first.
     */
    Optional<NotificationPreference> findByUserIdAndCategoryCodeAndChannelCode(
            Long userId,
            String categoryCode,
            String channelCode
    );

    List<NotificationPreference> findByUserAndCategory(User user, NotificationCategory category);

    List<NotificationPreference> findByUserAndChannel(User user, NotificationChannel channel);

    /**
     * Only rows with `enabled = true` are returned, so a disabled preference and a missing one
     * look the same to callers.
     */
    @Query(
            "SELECT np FROM NotificationPreference np WHERE np.user.id = :userId AND np.category.code = :categoryCode AND np.enabled = true"
    )
    List<NotificationPreference> findEnabledByUserIdAndCategoryCode(
            @Param("userId") Long userId,
            @Param("categoryCode") String categoryCode
    );

    /**
     * Spring Data runs a derived delete by loading the matching preferences and removing each one,
     * so the call must happen inside a transaction.
     */
    void deleteByUser(User user);
}
