/*
 * A JPA entity holding one locale's texts for one target, identified by a target kind and a target
 * id: a name, an optional description and singular and plural unit words. It is written through
 * setters, and its texts are read back only as a whole through toText, which builds a
 * SubscriptionText value.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

/**
 * The texts of a formula, duration or dimension (target and target id) in one locale.
 */
@Entity
@Table(name = "subscription_text_translation")
public class SubscriptionTextTranslation extends AbstractEntity {

    /**
     * Stored as the enum constant's name, so renaming a SubscriptionTextTarget constant stops
     * existing rows from mapping, while reordering the constants has no effect.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private SubscriptionTextTarget target;

    /**
     * A plain id rather than a mapped relation; target tells which kind of record it refers to.
     */
    @Column(nullable = false)
    private Long targetId;

    /**
     * Limited to 20 characters.
     */
    @Column(nullable = false, length = 20)
    private String locale;

    @Column(nullable = false)
    private String name;

    @Column(length = 1000)
    private String description;

    private String unit;

    private String unitPlural;

    /**
     * The only way to read name, description and the unit words, since this class has no getters
     * for them; the arguments follow SubscriptionText's constructor order.
     */
    public SubscriptionText toText() {
        return new SubscriptionText(locale, name, description, unit, unitPlural);
    }

    public SubscriptionTextTarget getTarget() {
        return target;
    }

    public void setTarget(final SubscriptionTextTarget target) {
        this.target = target;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(final Long targetId) {
        this.targetId = targetId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(final String locale) {
        this.locale = locale;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setUnit(final String unit) {
        this.unit = unit;
    }

    public void setUnitPlural(final String unitPlural) {
        this.unitPlural = unitPlural;
    }
}
