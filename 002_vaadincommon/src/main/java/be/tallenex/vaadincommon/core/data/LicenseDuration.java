/*
 * Stores one selectable subscription length as a JPA entity, with a name, a month count, a
 * discount percentage, an active flag and a display order, optionally linked lazily to a
 * SubscriptionConfiguration. The two discount helpers turn a price into either the reduced price
 * or the discount amount, both rounded to two decimals half-up. If the price or the percentage is
 * null, or the percentage is zero, they return the price unchanged or zero. Instances sort by
 * display order, then by month count.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;

import java.math.BigDecimal;
import java.math.RoundingMode;

@Entity
@Table(name = "license_duration")
public class LicenseDuration extends AbstractEntity implements Comparable<LicenseDuration> {

	@Column(nullable = false)
	private String name;

	@Column(nullable = false)
	private Integer durationMonths;

	/**
	 * The column holds five digits with two decimals, such as 12.50. Bean validation keeps the
	 * value between 0 and 100 inclusive.
	 */
	@Column(nullable = false, precision = 5, scale = 2)
	@DecimalMin("0")
	@DecimalMax("100")
	private BigDecimal discountPercentage = BigDecimal.ZERO;

	@Column(nullable = false)
	private boolean active = true;

	@Column(nullable = false)
	private Integer displayOrder = 0;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "subscription_configuration_id")
	private SubscriptionConfiguration subscriptionConfiguration;

	public LicenseDuration() {
	}

	/**
	 * Leaves active as true and display order as 0. A null discount passed here replaces the zero
	 * default, and the helpers then treat it as no discount.
	 */
	public LicenseDuration(String name, Integer durationMonths, BigDecimal discountPercentage) {
		this.name = name;
		this.durationMonths = durationMonths;
		this.discountPercentage = discountPercentage;
	}

	/**
	 * Calculates the discounted price based on the original price and discount percentage.
	 * 
	 * @param originalPrice
	 *            The original price before discount
	 * @return The discounted price
	 */
	public BigDecimal calculateDiscountedPrice(BigDecimal originalPrice) {
		if (originalPrice == null || discountPercentage == null || discountPercentage.compareTo(BigDecimal.ZERO) == 0) {
			return originalPrice;
		}

		// Example: a price of 19.99 at 15% gives 299.85 / 100 = 2.9985, which rounds half-up to
		// 3.00, so 16.99 is returned.
		BigDecimal discountAmount = originalPrice.multiply(discountPercentage).divide(new BigDecimal("100"), 2,
				RoundingMode.HALF_UP);

		return originalPrice.subtract(discountAmount);
	}

	/**
	 * Calculates the discount amount.
	 * 
	 * @param originalPrice
	 *            The original price before discount
	 * @return The discount amount
	 */
	public BigDecimal calculateDiscountAmount(BigDecimal originalPrice) {
		if (originalPrice == null || discountPercentage == null || discountPercentage.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}

		// Uses the same formula and rounding as calculateDiscountedPrice, so for a non-null price
		// the amount plus the discounted price add back up to the original price.
		return originalPrice.multiply(discountPercentage).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
	}

	/**
	 * Checks if this LicenseDuration represents a discount.
	 * 
	 * @return true if discount percentage is greater than 0
	 */
	public boolean hasDiscount() {
		return discountPercentage != null && discountPercentage.compareTo(BigDecimal.ZERO) > 0;
	}

	@Override
	public int compareTo(LicenseDuration other) {
		// Both display orders and both month counts must be non-null. A null set through a setter
		// makes this comparison throw NullPointerException.
		int orderComparison = this.displayOrder.compareTo(other.displayOrder);
		if (orderComparison != 0) {
			return orderComparison;
		}
		// If display order is the same, sort by duration
		return this.durationMonths.compareTo(other.durationMonths);
	}

	@Override
	public String toString() {
		if (hasDiscount()) {
			return name + " (" + durationMonths + " months, " + discountPercentage + "% discount)";
		} else {
			return name + " (" + durationMonths + " months)";
		}
	}

	// Getters and setters
	public String getName() {
		return name;
	}

	public Integer getDurationMonths() {
		return durationMonths;
	}

	public BigDecimal getDiscountPercentage() {
		return discountPercentage;
	}

	public boolean isActive() {
		return active;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public SubscriptionConfiguration getSubscriptionConfiguration() {
		return subscriptionConfiguration;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setDurationMonths(final Integer durationMonths) {
		this.durationMonths = durationMonths;
	}

	public void setDiscountPercentage(final BigDecimal discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public void setDisplayOrder(final Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	public void setSubscriptionConfiguration(final SubscriptionConfiguration subscriptionConfiguration) {
		this.subscriptionConfiguration = subscriptionConfiguration;
	}
}
