/*
 * Reads and stores per-user session preferences, building a new record from the factory when a
 * user has none. saveLastAccountUserId first gets a saved record through saveOrCreateByUserId,
 * then sets the last account and saves again.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.UserSessionPreferences;
import be.tallenex.vaadincommon.core.data.UserSessionPreferencesFactory;
import be.tallenex.vaadincommon.core.data.UserSessionPreferencesRepository;

import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserSessionPreferencesService {

    private final UserSessionPreferencesRepository repository;
    private final UserSessionPreferencesFactory userSessionPreferencesFactory;

    public UserSessionPreferencesService(UserSessionPreferencesRepository repository, UserSessionPreferencesFactory userSessionPreferencesFactory) {
        this.repository = repository;
        this.userSessionPreferencesFactory = userSessionPreferencesFactory;
    }

    @Transactional(readOnly = true)
    public Optional<UserSessionPreferences> findByUserId(Long userId) {
        return repository.findByUserId(userId);
    }

    @Transactional
    public UserSessionPreferences saveOrCreateByUserId(Long userId) {
        // orElseGet calls the factory only when no record exists for userId, so an existing record
        // is never replaced.
        UserSessionPreferences prefs = repository.findByUserId(userId)
                .orElseGet(() -> {
                    UserSessionPreferences p = userSessionPreferencesFactory.buildUserSessionPreferences();
                    p.setUserId(userId);
                    return p;
                });
        // Save runs for found records too, so callers always get the repository's returned
        // instance.
        return repository.save(prefs);
    }

    @Transactional
    public UserSessionPreferences saveLastAccountUserId(Long userId, Long accountUserId) {
        // Ensures a saved record exists before the last account is set on it.
        UserSessionPreferences prefs = saveOrCreateByUserId(userId);
        prefs.setLastAccountUserId(accountUserId);
        return repository.save(prefs);
    }
}
