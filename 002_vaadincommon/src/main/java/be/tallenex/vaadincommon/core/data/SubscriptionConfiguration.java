/*
 * Persists a subscription configuration that owns lists of formulas, pricing dimensions and
 * license durations, plus an active flag with activation and deactivation timestamps. The add and
 * remove helpers set both sides of each two-way link. Because the lists use mappedBy, JPA writes
 * the foreign key from the child's subscriptionConfiguration field, not from the list. Lombok
 * generates getters and setters for every field.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@Entity
@Table(name = "subscription_configuration")
@Getter
@Setter
public class SubscriptionConfiguration extends AbstractEntity {

    @Column(nullable = false)
    private String name;

    @Column(length = 1000)
    private String description;

    @Column(nullable = false)
    private boolean active = false;

    private LocalDateTime activatedAt;

    private LocalDateTime deactivatedAt;

    /**
     * Cascade ALL means persisting or merging the configuration also saves new children in these
     * three lists. The lists load lazily, so reading them needs an open persistence context.
     */
    @OneToMany(mappedBy = "subscriptionConfiguration", cascade = jakarta.persistence.CascadeType.ALL, orphanRemoval = false, fetch = FetchType.LAZY)
    private List<SubscriptionFormula> subscriptionFormulas = new ArrayList<>();

    @OneToMany(mappedBy = "subscriptionConfiguration", cascade = jakarta.persistence.CascadeType.ALL, orphanRemoval = false, fetch = FetchType.LAZY)
    private List<PricingDimension> pricingDimensions = new ArrayList<>();

    @OneToMany(mappedBy = "subscriptionConfiguration", cascade = jakarta.persistence.CascadeType.ALL, orphanRemoval = false, fetch = FetchType.LAZY)
    private List<LicenseDuration> licenseDurations = new ArrayList<>();

    @Column(nullable = false)
    private Integer displayOrder = 0;

    @Column(nullable = false)
    private boolean trialLicensesEnabled = false;

    @Column(nullable = false)
    private Integer trialLicenseDurationDays = 30;

    public SubscriptionConfiguration() {
    }

    public SubscriptionConfiguration(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Clears deactivatedAt so a reactivated configuration shows no stale end time; other
     * configurations are not changed here.
     */
    public void activate() {
        this.active = true;
        this.activatedAt = LocalDateTime.now();
        this.deactivatedAt = null;
    }

    /**
     * Keeps activatedAt, so after deactivating, the two timestamps bound the last active period.
     */
    public void deactivate() {
        this.active = false;
        this.deactivatedAt = LocalDateTime.now();
    }

    public void addSubscriptionFormula(SubscriptionFormula formula) {
        subscriptionFormulas.add(formula);
        formula.setSubscriptionConfiguration(this);
    }

    /**
     * With orphanRemoval false, this only clears the link; the formula row itself is not deleted
     * on flush. The two other remove helpers behave the same way.
     */
    public void removeSubscriptionFormula(SubscriptionFormula formula) {
        subscriptionFormulas.remove(formula);
        formula.setSubscriptionConfiguration(null);
    }

    public void addPricingDimension(PricingDimension dimension) {
        pricingDimensions.add(dimension);
        dimension.setSubscriptionConfiguration(this);
    }

    public void removePricingDimension(PricingDimension dimension) {
        pricingDimensions.remove(dimension);
        dimension.setSubscriptionConfiguration(null);
    }

    public void addLicenseDuration(LicenseDuration duration) {
        licenseDurations.add(duration);
        duration.setSubscriptionConfiguration(this);
    }

    public void removeLicenseDuration(LicenseDuration duration) {
        licenseDurations.remove(duration);
        duration.setSubscriptionConfiguration(null);
    }

    @Override
    public String toString() {
        // For example, an active configuration named Basic prints "Basic (Active)", and an
        // inactive one prints "Basic".
        return name + (active ? " (Active)" : "");
    }
}
