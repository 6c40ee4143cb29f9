/*
 * A JPA entity for one pricing dimension: a required code and name, an optional description,
 * singular and plural unit words, an active flag and a display order, with a lazy link to a
 * SubscriptionConfiguration. Apart from the accessors, its only logic is getDisplayRange. That
 * method turns a pair of counts into text using this dimension's own unit words, picking an
 * open-ended, single-count or span form from the two bounds.
 */
package be.tallenex.vaadincommon.core.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * Something a licence is priced by (users, courses, ...), counted in units. Formulas price it
 * through their SubscriptionFormulaDimension and its tiers.
 */
@Entity
@Table(name = "pricing_dimension")
public class PricingDimension extends AbstractEntity {

    /**
     * Required at the database level, like name, active and displayOrder; the no-argument
     * constructor leaves code and name null, so they must be set before the entity is flushed.
     */
    @Column(nullable = false)
    private String code;

    @Column(nullable = false)
    private String name;

    /**
     * Allows up to 1000 characters instead of the provider's default column length.
     */
    @Column(length = 1000)
    private String description;

    /** Singular unit word, e.g. "user". */
    private String unit;

    /** Plural unit word, e.g. "users". */
    private String unitPlural;

    @Column(nullable = false)
    private boolean active = true;

    /**
     * Boxed, but it starts at 0 so a new dimension never writes a null into the non-null column
     * unless setDisplayOrder(null) is called.
     */
    @Column(nullable = false)
    private Integer displayOrder = 0;

    /**
     * Lazy, so the configuration is only loaded when it is accessed. JsonIgnore keeps it out of
     * JSON output, so serialising a dimension does not pull in its configuration.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_configuration_id")
    @JsonIgnore
    private SubscriptionConfiguration subscriptionConfiguration;

    public PricingDimension() {
    }

    /**
     * Sets only the code, the names and the unit words; description stays null, active stays true,
     * displayOrder stays 0 and there is no configuration yet.
     */
    public PricingDimension(final String code, final String name, final String unit, final String unitPlural) {
        this.code = code;
        this.name = name;
        this.unit = unit;
        this.unitPlural = unitPlural;
    }

    /**
     * The range in this dimension's units: "5+ users" without an end, "1 user" or "3 users" for a
     * single count, and "1-10 users" otherwise.
     */
    public String getDisplayRange(final Integer fromCount, final Integer toCount) {
        // An open upper bound needs only fromCount, for example 5 and null give "5+ users".
        if (toCount == null) {
            return fromCount + "+ " + unitPlural;
        }
        // Compares values with equals, not ==, so two separate Integer objects holding 100 still
        // count as one count. fromCount must not be null here.
        if (fromCount.equals(toCount)) {
            // Only a count above 1 takes the plural: 3 and 3 give "3 users", while 1 and 1 give "1
            // user".
            return fromCount + " " + (fromCount > 1 ? unitPlural : unit);
        }
        // Any other pair becomes a span, for example 1 and 10 give "1-10 users". The plural is
        // used no matter how large the bounds are.
        return fromCount + "-" + toCount + " " + unitPlural;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(final String unit) {
        this.unit = unit;
    }

    public String getUnitPlural() {
        return unitPlural;
    }

    public void setUnitPlural(final String unitPlural) {
        this.unitPlural = unitPlural;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(final Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public SubscriptionConfiguration getSubscriptionConfiguration() {
        return subscriptionConfiguration;
    }

    public void setSubscriptionConfiguration(final SubscriptionConfiguration subscriptionConfiguration) {
        this.subscriptionConfiguration = subscriptionConfiguration;
    }
}
