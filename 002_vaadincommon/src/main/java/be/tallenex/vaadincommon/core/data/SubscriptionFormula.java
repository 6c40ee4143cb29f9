package be.tallenex.vaadincommon.core.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.annotations.ColumnDefault;

/**
 * Represents a subscription formula/plan with features and pricing.
 */
@Entity
@Table(name = "subscription_formula")
public class SubscriptionFormula extends AbstractEntity {

  @Column(nullable = false)
  private String name;

  private String description;

  @Column(nullable = false)
  private BigDecimal price;

  @Column(nullable = false)
  private Integer durationMonths;

  /**
   * Loaded eagerly with the formula, so every fetch of a formula also loads its features.
   */
  @ManyToMany(fetch = FetchType.EAGER)
  @JoinTable(
      name = "subscription_formula_features",
      joinColumns = @JoinColumn(name = "subscription_formula_id"),
      inverseJoinColumns = @JoinColumn(name = "feature_id"))
  private Set<ApplicationListItem> features = new HashSet<>();

  private boolean active = true;

  /**
   * The column default gives rows written without this column an order of 0.
   */
  @ColumnDefault("0")
  @Column(nullable = false)
  private int displayOrder = 0;

  @Column(nullable = false)
  private boolean useForTrialLicense = false;

  /**
   * All pricing dimensions for this formula.
   */
  @OneToMany(
      mappedBy = "subscriptionFormula",
      cascade = CascadeType.ALL,
      orphanRemoval = true,
      fetch = FetchType.EAGER)
  private List<SubscriptionFormulaDimension> dimensions = new ArrayList<>();

  /**
   * Legacy price tiers, collected from all dimensions.
   *
   * @deprecated Use dimensions instead
   */
  @Deprecated
  public List<SubscriptionFormulaPriceTier> getPriceTiers() {
    // Legacy support: return price tiers from dimensions
    List<SubscriptionFormulaPriceTier> allTiers = new ArrayList<>();
    // Builds a new list on each call, so adding to or removing from it does not change any
    // dimension. Null dimensions give an empty list.
    if (dimensions != null) {
      for (SubscriptionFormulaDimension dimension : dimensions) {
        if (dimension.getPriceTiers() != null) {
          allTiers.addAll(dimension.getPriceTiers());
        }
      }
    }
    return allTiers;
  }

  /**
   * Lazy, so reading it outside an open Hibernate session throws LazyInitializationException.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "subscription_configuration_id")
  @JsonIgnore
  private SubscriptionConfiguration subscriptionConfiguration;

  public SubscriptionFormula() {
  }

  /**
   * Features and dimensions start empty, and the formula starts active.
   */
  public SubscriptionFormula(String name, String description, BigDecimal price,
                             Integer durationMonths) {
    this.name = name;
    this.description = description;
    this.price = price;
    this.durationMonths = durationMonths;
  }

  /**
   * Features is a Set, so adding one already present per equals has no effect.
   */
  public void addFeature(ApplicationListItem feature) {
    features.add(feature);
  }

  public void removeFeature(ApplicationListItem feature) {
    features.remove(feature);
  }

  /**
   * Check if this formula has a specific feature.
   *
   * @param feature the feature to check
   * @return true if the formula includes this feature
   */
  public boolean hasFeature(ApplicationListItem feature) {
    return features.contains(feature);
  }

  /**
   * Check if this formula has a specific feature by value.
   *
   * @param featureValue the feature value to check
   * @return true if the formula includes this feature
   */
  public boolean hasFeatureWithValue(String featureValue) {
    // Exact, case-sensitive comparison of each feature's value.
    return features.stream()
        .anyMatch(feature -> feature.getValue().equals(featureValue));
  }

  /**
   * Check if this formula has dimension-based pricing.
   *
   * @return true if the formula uses dimension-based pricing
   */
  public boolean hasDimensionPricing() {
    // True only if at least one dimension has price tiers. Dimensions without tiers do not count.
    return dimensions != null && !dimensions.isEmpty()
        && dimensions.stream().anyMatch(SubscriptionFormulaDimension::hasPriceTiers);
  }

  /**
   * Same as {@link #hasDimensionPricing()}.
   *
   * @return true if the formula uses dimension-based pricing
   */
  public boolean hasPerUserPricing() {
    return hasDimensionPricing();
  }

  /**
   * Calculate the total price for given dimension counts using the new dimension-based pricing.
   *
   * @param dimensionCounts map of dimension codes to their counts (e.g., "users" -> 5)
   * @return the total price for the specified counts
   */
  public BigDecimal calculateTotalPrice(Map<String, Integer> dimensionCounts) {
    // A null base price counts as zero.
    BigDecimal totalPrice = price != null ? price : BigDecimal.ZERO;

    // Without tiers the counts are ignored entirely, so required and maxCount checks do not run.
    if (!hasDimensionPricing()) {
      return totalPrice;
    }

    // Calculate cost for each dimension
    for (SubscriptionFormulaDimension formulaDimension : dimensions) {
      String dimensionCode = formulaDimension.getPricingDimension().getCode();
      Integer count = dimensionCounts.get(dimensionCode);

      // A count of null, zero or less skips the dimension unless it is required. For example,
      // {"users": 0} against a required "users" dimension throws.
      if (count == null || count <= 0) {
        if (formulaDimension.isRequired()) {
          throw new IllegalArgumentException(
              "Count for required dimension " + dimensionCode + " is missing or invalid");
        }
        continue;
      }

      // Check max constraint
      if (formulaDimension.getMaxCount() != null && count > formulaDimension.getMaxCount()) {
        throw new IllegalArgumentException(
            "Count for " + dimensionCode + " exceeds maximum allowed ("
                + formulaDimension.getMaxCount() + ")");
      }

      // Here count is at least 1 and, when maxCount is set, at most maxCount.
      BigDecimal dimensionCost = calculateDimensionCost(formulaDimension, count);
      totalPrice = totalPrice.add(dimensionCost);
    }

    return totalPrice;
  }

  /**
   * Legacy method for backward compatibility - calculates price based on user count only.
   *
   * @param userCount the number of users to calculate price for
   * @return the total price for the specified number of users
   * @deprecated Use calculateTotalPrice(Map) instead for multi-dimensional pricing
   */
  @Deprecated
  public BigDecimal calculateTotalPrice(int userCount) {
    // Maps the count to the "users" dimension code. Any other required dimension then has no count
    // and throws.
    Map<String, Integer> dimensionCounts = new HashMap<>();
    dimensionCounts.put("users", userCount);
    return calculateTotalPrice(dimensionCounts);
  }

  /**
   * Calculate the cost for a specific dimension using its price tiers.
   */
  private BigDecimal calculateDimensionCost(SubscriptionFormulaDimension formulaDimension,
                                            int count) {
    // Zero or no tiers adds nothing to the total.
    if (!formulaDimension.hasPriceTiers() || count <= 0) {
      return BigDecimal.ZERO;
    }

    BigDecimal totalCost = BigDecimal.ZERO;

    // Calculate cost for each applicable tier
    List<SubscriptionFormulaPriceTier> sortedTiers = formulaDimension.getPriceTiers()
        .stream()
        .sorted()
        .toList();

    // Every tier receives the full count and works out its own share. BigDecimal addition is
    // exact, so the order of addition does not change the sum.
    for (SubscriptionFormulaPriceTier tier : sortedTiers) {
      BigDecimal tierCost = tier.calculateCostForTier(count);
      totalCost = totalCost.add(tierCost);
    }

    return totalCost;
  }

  /**
   * Get detailed pricing breakdown as human-readable strings.
   *
   * @param dimensionCounts map of dimension codes to their counts
   * @return list of pricing breakdown strings for detailed display
   */
  public java.util.List<String> getPricingBreakdown(Map<String, Integer> dimensionCounts) {
    return getPricingBreakdown(dimensionCounts, "Base", SubscriptionFormulaPriceTier::getDisplayRange);
  }

  /**
   * Get detailed pricing breakdown with localized labels.
   *
   * @param dimensionCounts map of dimension codes to their counts
   * @param baseLabel base price label
   * @param rangeLabelProvider tier range label provider
   * @return list of pricing breakdown strings for detailed display
   */
  public java.util.List<String> getPricingBreakdown(Map<String, Integer> dimensionCounts,
                                                    String baseLabel,
                                                    java.util.function.Function<SubscriptionFormulaPriceTier, String> rangeLabelProvider) {
    java.util.List<String> breakdown = new java.util.ArrayList<>();

    // Base price
    if (price != null && price.compareTo(BigDecimal.ZERO) > 0) {
      // The base line appears only when the price is above zero, e.g. "Base: €10".
      breakdown.add(baseLabel + ": €" + price);
    }

    // Add all dimensions
    for (SubscriptionFormulaDimension formulaDimension : dimensions) {
      // Unlike calculateTotalPrice, this loop skips missing or non-positive counts silently and
      // checks neither required nor maxCount.
      String dimensionCode = formulaDimension.getPricingDimension().getCode();
      Integer count = dimensionCounts.get(dimensionCode);

      if (count == null || count <= 0) {
        continue;
      }

      if (formulaDimension.hasPriceTiers()) {
        List<SubscriptionFormulaPriceTier> sortedTiers = formulaDimension.getPriceTiers()
            .stream()
            .sorted()
            .toList();

        for (SubscriptionFormulaPriceTier tier : sortedTiers) {
          int unitsInTier = tier.getUnitsInTier(count);
          // Tiers the count does not reach are left out of the breakdown.
          if (unitsInTier > 0) {
            BigDecimal tierCost = tier.calculateCostForTier(count);
            String rangeLabel = rangeLabelProvider.apply(tier);
            breakdown.add(rangeLabel + ": " + unitsInTier + " × €" + tier.getPricePerUnit()
                + " = €" + tierCost);
          }
        }
      }
    }

    return breakdown;
  }

  /**
   * Get detailed pricing breakdown as human-readable strings.
   * Legacy method for backward compatibility - shows breakdown for user count only.
   *
   * @param userCount the number of users to show in the breakdown
   * @return list of pricing breakdown strings for detailed display
   * @deprecated Use getPricingBreakdown(Map) instead for multi-dimensional breakdown
   */
  @Deprecated
  public java.util.List<String> getPricingBreakdown(int userCount) {
    Map<String, Integer> dimensionCounts = new HashMap<>();
    dimensionCounts.put("users", userCount);
    return getPricingBreakdown(dimensionCounts);
  }

  /**
   * Validate that price tiers don't overlap and are properly sequenced.
   *
   * @return true if tiers are valid, false otherwise
   */
  public boolean validatePriceTiers() {
    // No tiers means there is nothing that can be invalid.
    if (!hasDimensionPricing()) {
      return true; // No tiers to validate
    }

    // Validate each dimension's price tiers
    for (SubscriptionFormulaDimension formulaDimension : dimensions) {
      if (!formulaDimension.hasPriceTiers()) {
        continue;
      }

      List<SubscriptionFormulaPriceTier> sortedTiers = formulaDimension.getPriceTiers()
          .stream()
          .sorted()
          .toList();

      for (int i = 0; i < sortedTiers.size(); i++) {
        SubscriptionFormulaPriceTier tier = sortedTiers.get(i);

        // Ranges must start at 1 or higher.
        if (tier.getFromCount() <= 0) {
          return false; // Invalid from count
        }

        if (tier.getToCount() != null && tier.getToCount() < tier.getFromCount()) {
          return false; // Invalid range
        }

        // Check for overlaps with next tier
        if (i < sortedTiers.size() - 1) {
          SubscriptionFormulaPriceTier nextTier = sortedTiers.get(i + 1);

          // An open-ended tier (null toCount) is only allowed as the last one in sorted order.
          if (tier.getToCount() == null) {
            // Infinite tier should be last
            return false;
          }

          // Tiers must follow each other with no gap: 1–10 then 11–20 is valid. 1–10 then 12–20
          // (gap) or 1–10 then 10–20 (overlap) return false.
          if (nextTier.getFromCount() != tier.getToCount() + 1) {
            return false; // Gap or overlap between tiers
          }
        }
      }
    }

    return true;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public BigDecimal getPrice() {
    return price;
  }

  public Integer getDurationMonths() {
    return durationMonths;
  }

  public Set<ApplicationListItem> getFeatures() {
    return features;
  }

  public boolean isActive() {
    return active;
  }

  public int getDisplayOrder() {
    return displayOrder;
  }

  public boolean isUseForTrialLicense() {
    return useForTrialLicense;
  }

  public List<SubscriptionFormulaDimension> getDimensions() {
    return dimensions;
  }

  public SubscriptionConfiguration getSubscriptionConfiguration() {
    return subscriptionConfiguration;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public void setPrice(final BigDecimal price) {
    this.price = price;
  }

  public void setDurationMonths(final Integer durationMonths) {
    this.durationMonths = durationMonths;
  }

  public void setFeatures(final Set<ApplicationListItem> features) {
    this.features = features;
  }

  public void setActive(final boolean active) {
    this.active = active;
  }

  public void setDisplayOrder(final int displayOrder) {
    this.displayOrder = displayOrder;
  }

  public void setUseForTrialLicense(final boolean useForTrialLicense) {
    this.useForTrialLicense = useForTrialLicense;
  }

  public void setDimensions(final List<SubscriptionFormulaDimension> dimensions) {
    this.dimensions = dimensions;
  }

  public void setSubscriptionConfiguration(
      final SubscriptionConfiguration subscriptionConfiguration) {
    this.subscriptionConfiguration = subscriptionConfiguration;
  }
}
