package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;

import java.time.LocalDateTime;
import java.util.UUID;

import org.hibernate.proxy.HibernateProxy;

/**
 * Base of every entity: a generated id, a uuid and the creation date, both filled in when the
 * entity is first persisted. Two entities are equal when they are of the same class and carry the
 * same id; an entity without an id equals only itself.
 */
@MappedSuperclass
public abstract class AbstractEntity implements HasId, HasUuid {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(length = 36, unique = true)
    private String uuid;

    @Column(updatable = false)
    private LocalDateTime creationDate;

    /**
     * Keeps a uuid or creation date that was set before persisting.
     */
    @PrePersist
    protected void onPersist() {
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
        }
        if (creationDate == null) {
            creationDate = LocalDateTime.now();
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AbstractEntity other) || entityClass(this) != entityClass(other)) {
            return false;
        }
        return getId() != null && getId().equals(other.getId());
    }

    /**
     * Per class rather than per id, so the hash stays the same when the id is assigned on persist.
     */
    @Override
    public int hashCode() {
        return entityClass(this).hashCode();
    }

    /**
     * The entity class, also for a lazy proxy, which is not initialized for it.
     */
    private static Class<?> entityClass(final Object entity) {
        return entity instanceof HibernateProxy proxy
                ? proxy.getHibernateLazyInitializer().getPersistentClass()
                : entity.getClass();
    }
}
