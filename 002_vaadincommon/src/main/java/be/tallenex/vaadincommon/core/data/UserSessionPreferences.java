/*
 * Persists, per user id, the id of the AccountUser last selected in a session. Both are plain Long
 * columns, not entity relations.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Stores user session preferences like last selected AccountUser
 */
@Entity
@Table(name = "user_session_preferences")
public class UserSessionPreferences extends AbstractEntity {

    /**
     * The unique column allows at most one row per user, which fits findByUserId returning an
     * Optional.
     */
    @Column(name = "user_id", nullable = false, unique = true)
    private Long userId;

    /**
     * Nullable; it is empty until an AccountUser has been chosen.
     */
    @Column(name = "last_account_user_id")
    private Long lastAccountUserId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public Long getLastAccountUserId() {
        return lastAccountUserId;
    }

    public void setLastAccountUserId(final Long lastUserAccountId) {
        this.lastAccountUserId = lastUserAccountId;
    }

}
