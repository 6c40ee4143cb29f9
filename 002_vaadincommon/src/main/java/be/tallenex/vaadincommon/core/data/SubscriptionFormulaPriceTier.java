/*
 * Persists one price band of a subscription formula's pricing dimension, covering the inclusive
 * counts fromCount to toCount at a fixed pricePerUnit. Tiered pricing runs through appliesToCount,
 * which tests whether a count falls in the band, and getUnitsInTier, which counts how much of a
 * total lands in the band; calculateCostForTier multiplies that by the unit price. getDisplayRange
 * formats the band through the linked PricingDimension, or with generic unit wording when there is
 * none. compareTo sorts tiers by dimension, then by tier displayOrder, then by start count. The
 * deprecated user-named members read and write the same fields as the unit-named ones.
 */
package be.tallenex.vaadincommon.core.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

@Entity
@Table(name = "subscription_formula_price_tier")
public class SubscriptionFormulaPriceTier extends AbstractEntity implements Comparable<SubscriptionFormulaPriceTier> {
    
    /**
     * Required owning link, left out of JSON serialization.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "formula_dimension_id", nullable = false)
    @JsonIgnore
    private SubscriptionFormulaDimension formulaDimension; // Which formula pricing dimension


    @ManyToOne(optional = false)
    @JoinColumn(name = "pricing_dimension_id", nullable = false)
    private PricingDimension pricingDimension; // The pricing dimension for the tiers
    
    @Column(nullable = false)
    private Integer fromCount; // The starting count of the tier
    
    private Integer toCount; // The ending count of the tier (null means unlimited)
    
    @Column(nullable = false, precision = 10, scale = 2)
    private BigDecimal pricePerUnit; // price per unit in this tier
    
    /**
     * Tie-breaker in compareTo after the dimension order; it starts at 0, so new tiers tie here
     * until one is set.
     */
    @Column(nullable = false)
    private Integer displayOrder = 0;
    
    public SubscriptionFormulaPriceTier() {
        // Default constructor for JPA
    }

    public SubscriptionFormulaPriceTier(
            SubscriptionFormulaDimension formulaDimension,
            Integer fromCount, 
            Integer toCount, 
            BigDecimal pricePerUnit) {
        this.formulaDimension = formulaDimension;
        // The pricing dimension is copied from the formula dimension only here; a later
        // setFormulaDimension does not refresh it.
        this.pricingDimension = formulaDimension != null ? formulaDimension.getPricingDimension() : null;
        this.fromCount = fromCount;
        this.toCount = toCount;
        this.pricePerUnit = pricePerUnit;
    }

    @Deprecated
    public SubscriptionFormulaPriceTier(
            PricingDimension pricingDimension,
            Integer fromCount,
            Integer toCount,
            BigDecimal pricePerUnit) {
        // This constructor leaves formulaDimension null.
        this.pricingDimension = pricingDimension;
        this.fromCount = fromCount;
        this.toCount = toCount;
        this.pricePerUnit = pricePerUnit;
    }
    
    @Deprecated
    public SubscriptionFormulaPriceTier(Integer fromUserCount, Integer toUserCount, BigDecimal pricePerUser) {
        this.fromCount = fromUserCount;
        this.toCount = toUserCount;
        this.pricePerUnit = pricePerUser;
    }
    
    /**
     * Both bounds are inclusive: for tier 11–20, 10 gives false, 11 and 20 give true, and 21 gives
     * false. A null fromCount throws on unboxing.
     */
    public boolean appliesToCount(int count) {
        if (count < fromCount) {
            return false;
        }
        return toCount == null || count <= toCount;
    }
    
    
    /**
     * Counts how many of the first totalCount units fall in this band. For tier 11–20, a total of
     * 5 gives 0, 15 gives 5 and 30 gives the full 10. For an open tier 21+, a total of 25 gives 5.
     */
    public int getUnitsInTier(int totalCount) {
        if (totalCount < fromCount) {
            return 0;
        }
        if (toCount == null) {
            return totalCount - fromCount + 1;
        }
        
        // If total count is within the tier's range
        if (totalCount <= toCount) {
            return totalCount - fromCount + 1;
        }
        
        // If total count exceeds the tier's ceiling
        return toCount - fromCount + 1;
    }
    
    /**
     * For example, 5 units at 2.50 cost 12.50. The result keeps the price's scale, but a band with
     * no units returns the unscaled BigDecimal.ZERO.
     */
    public BigDecimal calculateCostForTier(int totalCount) {
        int unitsInTier = getUnitsInTier(totalCount);
        if (unitsInTier <= 0) {
            return BigDecimal.ZERO;
        }
        return pricePerUnit.multiply(BigDecimal.valueOf(unitsInTier));
    }
    
    public String getDisplayRange() {
        if (pricingDimension == null) {
            return getDisplayRangeGeneric("unit", "units");
        }
        return pricingDimension.getDisplayRange(fromCount, toCount);
    }
    
    /**
     * Gives "5+ units" for an open band, "1-10 units" for a range, and "3 units" or "1 unit" when
     * the band is one count; counts of 1 or less take the singular.
     */
    private String getDisplayRangeGeneric(String singular, String plural) {
        if (toCount == null) {
            return fromCount + "+ " + plural;
        }
        
        if (fromCount.equals(toCount)) {
            return fromCount + " " + (fromCount > 1 ? plural : singular);
        }
        
        return fromCount + "-" + toCount + " " + plural;
    }
    
    /**
     * Both deprecated user-count methods delegate unchanged, so their results match the unit-count
     * versions.
     */
    @Deprecated
    public boolean appliesToUserCount(int userCount) {
        return appliesToCount(userCount);
    }
    
    @Deprecated
    public int getUsersInTier(int totalUserCount) {
        return getUnitsInTier(totalUserCount);
    }
    
 // Backward compatibility methods
    @Deprecated
    public Integer getFromUserCount() {
        return fromCount;
    }
    
    @Deprecated
    public void setFromUserCount(Integer fromUserCount) {
        this.fromCount = fromUserCount;
    }
    
    @Deprecated
    public Integer getToUserCount() {
        return toCount;
    }
    
    @Deprecated
    public void setToUserCount(Integer toUserCount) {
        this.toCount = toUserCount;
    }
    
    @Deprecated
    public BigDecimal getPricePerUser() {
        return pricePerUnit;
    }
    
    @Deprecated
    public void setPricePerUser(BigDecimal pricePerUser) {
        this.pricePerUnit = pricePerUser;
    }
    
    /**
     * Tiers are ordered by their pricing dimension's displayOrder. If those orders are equal or
     * either dimension is null, tiers are ordered by their own displayOrder, then by fromCount.
     */
    @Override
    public int compareTo(SubscriptionFormulaPriceTier other) {
        // First compare by pricing dimension display order
        if (pricingDimension != null && other.pricingDimension != null) {
            // Reached only when both tiers have a dimension; otherwise ordering falls straight
            // through to displayOrder.
            int dimensionCompare = pricingDimension.getDisplayOrder().compareTo(other.pricingDimension.getDisplayOrder());
            if (dimensionCompare != 0) {
                return dimensionCompare;
            }
        }
        
        // Then by tier display order
        int orderCompare = displayOrder.compareTo(other.displayOrder);
        if (orderCompare != 0) {
            return orderCompare;
        }
        
        // Finally by fromCount
        return fromCount.compareTo(other.fromCount);
    }

    public SubscriptionFormulaDimension getFormulaDimension() {
        return formulaDimension;
    }

    public PricingDimension getPricingDimension() {
        return pricingDimension;
    }

    public Integer getFromCount() {
        return fromCount;
    }

    public Integer getToCount() {
        return toCount;
    }

    public BigDecimal getPricePerUnit() {
        return pricePerUnit;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    /**
     * Only the link changes here; pricingDimension keeps whatever value it had.
     */
    public void setFormulaDimension(final SubscriptionFormulaDimension formulaDimension) {
        this.formulaDimension = formulaDimension;
    }

    public void setPricingDimension(final PricingDimension pricingDimension) {
        this.pricingDimension = pricingDimension;
    }

    public void setFromCount(final Integer fromCount) {
        this.fromCount = fromCount;
    }

    public void setToCount(final Integer toCount) {
        this.toCount = toCount;
    }

    public void setPricePerUnit(final BigDecimal pricePerUnit) {
        this.pricePerUnit = pricePerUnit;
    }

    public void setDisplayOrder(final Integer displayOrder) {
        this.displayOrder = displayOrder;
    }
}
