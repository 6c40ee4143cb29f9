package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.UserUiState;
import be.tallenex.vaadincommon.core.data.UserUiStateRepository;
import be.tallenex.vaadincommon.core.session.SessionContext;

import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Generic persistence for per-user UI state.
 *
 * Values are stored as JSON per (account user, key) pair. Values read or written are cached in the Vaadin session, so the database is only read for the
 * first request of a key.
 */
@Service
public class UserUiStateService {

    private static final Logger log = LoggerFactory.getLogger(UserUiStateService.class);

    private final UserUiStateRepository repository;

    private final ObjectMapper objectMapper = new ObjectMapper();

    public UserUiStateService(UserUiStateRepository repository) {
        this.repository = repository;
    }

    /** The remembered raw JSON value for the current user, or empty if none is stored. */
    @Transactional(readOnly = true)
    public Optional<String> getRaw(String key) {
        return currentAccountUserId().flatMap(accountUserId -> getRaw(accountUserId, key));
    }

    /** Remembers the raw JSON value for the current user, replacing any prior value. */
    @Transactional
    public void putRaw(String key, String json) {
        currentAccountUserId().ifPresent(accountUserId -> putRaw(accountUserId, key, json));
    }

    /** The remembered value deserialized as the given type, or empty if none is stored for the current user. */
    @Transactional(readOnly = true)
    public <T> Optional<T> get(String key, Class<T> type) {
        return currentAccountUserId().flatMap(accountUserId -> get(accountUserId, key, type));
    }

    /** Serializes the value and remembers it for the current user, replacing any prior value. */
    @Transactional
    public void put(String key, Object value) {
        currentAccountUserId().ifPresent(accountUserId -> put(accountUserId, key, value));
    }

    /** The remembered value deserialized as the given type for an explicit account user, or empty. */
    @Transactional(readOnly = true)
    public <T> Optional<T> get(Long accountUserId, String key, Class<T> type) {
        return getRaw(accountUserId, key).flatMap(json -> {
            try {
                // A stored JSON null deserializes to null and comes back as empty.
                return Optional.ofNullable(objectMapper.readValue(json, type));
            } catch (JacksonException e) {
                // An unreadable value is treated as absent; the stored row itself is left in
                // place.
                log.warn("Ignoring unreadable UI state '{}': {}", key, e.getMessage());
                return Optional.empty();
            }
        });
    }

    /** Serializes the value and remembers it for an explicit account user. */
    @Transactional
    public void put(Long accountUserId, String key, Object value) {
        try {
            putRaw(accountUserId, key, objectMapper.writeValueAsString(value));
        } catch (JacksonException e) {
            // Nothing is stored and the cache is unchanged when serialization fails.
            log.warn("Not remembering unserializable UI state '{}': {}", key, e.getMessage());
        }
    }

    /** Reads a remembered value for an explicit account user, caching it for the session. */
    @Transactional(readOnly = true)
    public Optional<String> getRaw(Long accountUserId, String key) {
        // Null outside a Vaadin session, for example on a background thread; every call then goes
        // to the repository.
        Map<String, String> cache = sessionCache(accountUserId);
        // containsKey rather than a null check, because a key with no stored row is cached as null
        // and must count as a hit.
        if (cache != null && cache.containsKey(key)) {
            return Optional.ofNullable(cache.get(key));
        }
        String value = repository.findByAccountUserIdAndStateKey(accountUserId, key)
                .map(UserUiState::getStateValue).orElse(null);
        if (cache != null) {
            // Caches misses as null as well, so later reads of an absent key skip the repository
            // for the rest of the session.
            cache.put(key, value);
        }
        return Optional.ofNullable(value);
    }

    /** Remembers a raw JSON value for an explicit account user and updates the session cache. */
    @Transactional
    public void putRaw(Long accountUserId, String key, String json) {
        // Reuses the existing row for this (account user, key) pair, so save updates it instead of
        // adding a second row.
        UserUiState state = repository.findByAccountUserIdAndStateKey(accountUserId, key)
                .orElseGet(() -> {
                    UserUiState created = new UserUiState();
                    created.setAccountUserId(accountUserId);
                    created.setStateKey(key);
                    return created;
                });
        state.setStateValue(json);
        repository.save(state);
        // The cache changes only after save returns, so a failing save leaves the cached value
        // untouched.
        Map<String, String> cache = sessionCache(accountUserId);
        if (cache != null) {
            cache.put(key, json);
        }
    }

    private Optional<Long> currentAccountUserId() {
        // Without a current Vaadin service there is no current user, so the current-user methods
        // return empty or do nothing.
        if (VaadinService.getCurrent() == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(SessionContext.sessionContext().getAccountUserId());
    }

    private Map<String, String> sessionCache(Long accountUserId) {
        VaadinSession session = VaadinSession.getCurrent();
        if (session == null) {
            return null;
        }
        // One map per account user, so a different user signing in within the same session does
        // not see these values.
        String attribute = UserUiStateService.class.getName() + ":" + accountUserId;
        @SuppressWarnings("unchecked")
        Map<String, String> cache = (Map<String, String>) session.getAttribute(attribute);
        if (cache == null) {
            cache = new HashMap<>();
            session.setAttribute(attribute, cache);
        }
        return cache;
    }
}
