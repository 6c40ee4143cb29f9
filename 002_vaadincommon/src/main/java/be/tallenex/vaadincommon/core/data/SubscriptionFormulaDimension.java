/*
 * Links one subscription formula to one pricing dimension, with optional maxCount and trialCount
 * limits, a required flag, and an ordered list of price tiers that it owns. Tiers are attached and
 * detached through addPriceTier and removePriceTier, which keep their back references consistent.
 * JsonIgnore on the formula link stops JSON serialization from looping back to the parent.
 */
package be.tallenex.vaadincommon.core.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Entity
@Table(name = "subscription_formula_dimension")
@Getter
@Setter
public class SubscriptionFormulaDimension extends AbstractEntity {

    @ManyToOne(optional = false)
    @JoinColumn(name = "subscription_formula_id", nullable = false)
    @JsonIgnore
    private SubscriptionFormula subscriptionFormula;

    @ManyToOne(optional = false)
    @JoinColumn(name = "pricing_dimension_id", nullable = false)
    private PricingDimension pricingDimension;

    private Integer maxCount;

    private Integer trialCount;

    @Column(nullable = false)
    private boolean required = true;

    @Column(nullable = false)
    private Integer displayOrder = 0;

    /**
     * Tiers load eagerly, sorted by displayOrder and then fromCount: two tiers at displayOrder 0
     * with fromCount 10 and 1 come back as 1, then 10. Because orphanRemoval is true, a tier
     * removed from this list is deleted on flush.
     */
    @OneToMany(mappedBy = "formulaDimension", cascade = jakarta.persistence.CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OrderBy("displayOrder ASC, fromCount ASC")
    private List<SubscriptionFormulaPriceTier> priceTiers = new ArrayList<>();

    public SubscriptionFormulaDimension() {
    }

    public SubscriptionFormulaDimension(SubscriptionFormula subscriptionFormula, PricingDimension pricingDimension) {
        this.subscriptionFormula = subscriptionFormula;
        this.pricingDimension = pricingDimension;
    }

    public boolean hasPriceTiers() {
        return priceTiers != null && !priceTiers.isEmpty();
    }

    /**
     * Copies this row's pricing dimension onto the tier, so a later change to pricingDimension
     * here does not reach tiers already added.
     */
    public void addPriceTier(SubscriptionFormulaPriceTier tier) {
        tier.setFormulaDimension(this);
        tier.setPricingDimension(this.pricingDimension);
        priceTiers.add(tier);
    }

    public void removePriceTier(SubscriptionFormulaPriceTier tier) {
        priceTiers.remove(tier);
        tier.setFormulaDimension(null);
    }

    @Override
    public String toString() {
        return pricingDimension != null ? pricingDimension.getName() : "Unknown Dimension";
    }
}
