/*
 * A JPA entity for one delivery channel: a required code, an optional name and description, an
 * active flag that starts true, and an int display order. Apart from the setters, the code is the
 * only value this class exposes.
 */
package be.tallenex.vaadincommon.core.data.notification;

import be.tallenex.vaadincommon.core.data.AbstractEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A way of delivering notifications, such as EMAIL or PUSH, identified by its code.
 */
@Entity
@Table(name = "notification_channel")
public class NotificationChannel extends AbstractEntity {

    /**
     * Required, and the only field with a getter, so it is the value other code can use to tell
     * channels apart.
     */
    @Column(nullable = false)
    private String code;

    private String name;

    private String description;

    @Column(nullable = false)
    private boolean active = true;

    /**
     * A primitive int, 0 by default, so the non-null column always gets a value.
     */
    @Column(nullable = false)
    private int displayOrder;

    public NotificationChannel() {}

    /**
     * Takes the display order directly but leaves active at its default of true.
     */
    public NotificationChannel(String code, String name, String description, int displayOrder) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.displayOrder = displayOrder;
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

    public void setActive(final boolean active) {
        this.active = active;
    }

    public void setDisplayOrder(final int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
