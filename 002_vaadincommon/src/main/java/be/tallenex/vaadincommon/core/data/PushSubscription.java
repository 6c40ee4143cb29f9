/*
 * Persists a push subscription as a row of the push_subscription table, tying a user to an
 * endpoint, a public key and an auth secret. The three overridden getters expose these values
 * through IPushSubscription, while the user link is reachable only through this entity.
 */
package be.tallenex.vaadincommon.core.data;

import be.tallenex.vaadincommon.core.services.IPushSubscription;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "push_subscription")
public class PushSubscription extends AbstractEntity implements IPushSubscription {

    /**
     * Many subscriptions may share one user, and with no join column named, the foreign key column
     * takes the JPA default name.
     */
    @ManyToOne
    private User user;

    private String endpoint;

    private String publicKey;

    private String authSecret;

    /**
     * JPA needs this no-argument constructor to create the entity before it fills the fields.
     */
    public PushSubscription() {}

    /**
     * No argument is checked, so nulls are stored as given.
     */
    public PushSubscription(User user, String endpoint, String publicKey, String authSecret) {
        this.user = user;
        this.endpoint = endpoint;
        this.publicKey = publicKey;
        this.authSecret = authSecret;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public String getAuthSecret() {
        return authSecret;
    }

    public void setAuthSecret(String authSecret) {
        this.authSecret = authSecret;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
