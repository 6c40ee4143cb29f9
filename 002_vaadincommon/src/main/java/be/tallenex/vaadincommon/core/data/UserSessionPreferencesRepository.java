package be.tallenex.vaadincommon.core.data;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for UserSessionPreferences entity
 */
public interface UserSessionPreferencesRepository extends JpaRepository<UserSessionPreferences, Long> {

    /**
     * Find session preferences by user ID.
     */
    Optional<UserSessionPreferences> findByUserId(Long userId);

}
