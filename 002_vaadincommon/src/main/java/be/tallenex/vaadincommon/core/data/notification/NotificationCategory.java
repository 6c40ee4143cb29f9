/*
 * A JPA entity for a notification category: a required code, optional name, description and group
 * name, and flags for whether users may configure it, whether it is on by default and whether it
 * is active, plus a display order. Getters exist only for the code and the two configuration
 * flags; the other fields can be written but not read through this class.
 */
package be.tallenex.vaadincommon.core.data.notification;

import be.tallenex.vaadincommon.core.data.AbstractEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A kind of notification, identified by its code and shown in a group. Users may switch it per
 * channel when it is user configurable; otherwise it always follows its default.
 */
@Entity
@Table(name = "notification_category")
public class NotificationCategory extends AbstractEntity {

    /**
     * The only identifying value besides the inherited id; the constructor and setCode are the
     * only ways to set it.
     */
    @Column(nullable = false)
    private String code;

    private String name;

    private String description;

    private String groupName;

    /**
     * Starts true, so a category created with the no-argument constructor can be configured by
     * users until this is turned off.
     */
    @Column(nullable = false)
    private boolean userConfigurable = true;

    /**
     * What a user gets for this category when no NotificationPreference row decides otherwise. It
     * also starts true.
     */
    @Column(nullable = false)
    private boolean defaultEnabled = true;

    @Column(nullable = false)
    private boolean active = true;

    /**
     * A primitive int, so it is 0 unless set and can never be null in the non-null column.
     */
    @Column(nullable = false)
    private int displayOrder;

    public NotificationCategory() {}

    /**
     * Sets the code, the texts and both configuration flags; active stays true and displayOrder
     * stays 0, so callers that need another order call setDisplayOrder afterwards.
     */
    public NotificationCategory(String code, String name, String description, String groupName,
                                boolean userConfigurable, boolean defaultEnabled) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.groupName = groupName;
        this.userConfigurable = userConfigurable;
        this.defaultEnabled = defaultEnabled;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setGroupName(final String groupName) {
        this.groupName = groupName;
    }

    public boolean isUserConfigurable() {
        return userConfigurable;
    }

    public void setUserConfigurable(final boolean userConfigurable) {
        this.userConfigurable = userConfigurable;
    }

    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    public void setDefaultEnabled(final boolean defaultEnabled) {
        this.defaultEnabled = defaultEnabled;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public void setDisplayOrder(final int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
