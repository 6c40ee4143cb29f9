/*
 * A JPA entity recording one user's on-or-off choice for one NotificationCategory over one
 * NotificationChannel. All three references are required at both the mapping and the column level.
 * Only the category, the channel and the flag can be read here, and only the flag can be changed
 * after construction.
 */
package be.tallenex.vaadincommon.core.data.notification;

import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.data.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * Whether one user receives one category of notifications over one channel. Without a row the
 * category's default applies.
 */
@Entity
@Table(name = "notification_preference")
public class NotificationPreference extends AbstractEntity {

    /**
     * Eagerly loaded by default as a many-to-one; optional=false and the non-null column both
     * reject a preference without a user, as they do for category and channel.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @ManyToOne(optional = false)
    @JoinColumn(name = "category_id", nullable = false)
    private NotificationCategory category;

    @ManyToOne(optional = false)
    @JoinColumn(name = "channel_id", nullable = false)
    private NotificationChannel channel;

    /**
     * A primitive, so a row built with the no-argument constructor starts as disabled, not as the
     * category's default.
     */
    @Column(nullable = false)
    private boolean enabled;

    public NotificationPreference() {}

    /**
     * The only way to set the user, category and channel; they cannot be changed afterwards.
     */
    public NotificationPreference(User user, NotificationCategory category, NotificationChannel channel, boolean enabled) {
        this.user = user;
        this.category = category;
        this.channel = channel;
        this.enabled = enabled;
    }

    public NotificationCategory getCategory() {
        return category;
    }

    public NotificationChannel getChannel() {
        return channel;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The only setter, so changing a choice means updating this flag on the existing row rather
     * than building a new one.
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
}
