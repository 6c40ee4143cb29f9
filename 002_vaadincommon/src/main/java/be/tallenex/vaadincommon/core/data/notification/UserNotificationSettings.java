/*
 * JPA entity with one row per user, holding a master switch for notifications and an optional
 * quiet-hours window given in whole hours. `isInQuietHours` checks the current local hour against
 * that window.
 */
package be.tallenex.vaadincommon.core.data.notification;

import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.data.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalTime;

/**
 * The unique constraint on `user_id` enforces at most one settings row per user at the database
 * level.
 */
@Entity
@Table(
        name = "user_notification_settings",
        uniqueConstraints = @UniqueConstraint(
                name = "uk_user_notification_settings_user",
                columnNames = "user_id"
        )
)
public class UserNotificationSettings extends AbstractEntity {
    @OneToOne
    @JoinColumn(name = "user_id", nullable = false, unique = true)
    private User user;

    /**
     * Notifications start enabled and quiet hours start disabled for new settings.
     */
    @Column(nullable = false)
    private boolean notificationsEnabled = true;

    @Column(nullable = false)
    private boolean quietHoursEnabled = false;

    /**
     * Start and end are whole hours of the day. The start hour is inclusive and the end hour is
     * exclusive.
     */
    @Column(name = "quiet_hours_start")
    private Integer quietHoursStart; // 0-23

    @Column(name = "quiet_hours_end")
    private Integer quietHoursEnd; // 0-23

    public UserNotificationSettings() {}

    public UserNotificationSettings(User user) {
        this.user = user;
    }

    /**
     * Returns false unless quiet hours are enabled and both bounds are set. Worked example with
     * start 22 and end 7: at hour 23 the first test holds, so it returns true; at hour 7 neither
     * test holds, so it returns false.
     */
    public boolean isInQuietHours() {
        if (!quietHoursEnabled || quietHoursStart == null || quietHoursEnd == null) {
            return false;
        }

        // The hour comes from the JVM default time zone.
        int currentHour = LocalTime.now().getHour();

        // When start is below end, the window lies within one day and both bounds must hold.
        // Otherwise it wraps past midnight and either bound is enough.
        if (quietHoursStart < quietHoursEnd) {
            // Normal range (e.g., 08:00 - 17:00)
            return currentHour >= quietHoursStart && currentHour < quietHoursEnd;
        } else {
            // Range that spans midnight (e.g., 22:00 - 07:00)
            return currentHour >= quietHoursStart || currentHour < quietHoursEnd;
        }
    }

    // Getters and Setters
    public User getUser() {
        return user;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isQuietHoursEnabled() {
        return quietHoursEnabled;
    }

    public Integer getQuietHoursStart() {
        return quietHoursStart;
    }

    public Integer getQuietHoursEnd() {
        return quietHoursEnd;
    }

    public void setUser(final User user) {
        this.user = user;
    }

    public void setNotificationsEnabled(final boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public void setQuietHoursEnabled(final boolean quietHoursEnabled) {
        this.quietHoursEnabled = quietHoursEnabled;
    }

    public void setQuietHoursStart(final Integer quietHoursStart) {
        this.quietHoursStart = quietHoursStart;
    }

    public void setQuietHoursEnd(final Integer quietHoursEnd) {
        this.quietHoursEnd = quietHoursEnd;
    }
}
