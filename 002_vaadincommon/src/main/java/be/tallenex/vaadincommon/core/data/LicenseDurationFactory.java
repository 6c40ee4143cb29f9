package be.tallenex.vaadincommon.core.data;

import java.math.BigDecimal;

/**
 * Interface that defines methods for creating standard license durations
 * Uses default methods to explicitly declare interface methods
 */
public interface LicenseDurationFactory {

    /**
     * Create a new LicenseDuration instance
     * 
     * @param name The name of the duration (e.g. Monthly, Annual)
     * @param durationMonths The duration in months
     * @param discountPercentage The discount percentage (0-100)
     * @return The newly created LicenseDuration
     */
    default LicenseDuration createLicenseDuration(String name, Integer durationMonths, BigDecimal discountPercentage) {
        // displayOrder keeps the entity default of 0, and subscriptionConfiguration stays null
        // until it is set.
        LicenseDuration duration = new LicenseDuration();
        duration.setName(name);
        duration.setDurationMonths(durationMonths);
        duration.setDiscountPercentage(discountPercentage);
        duration.setActive(true);
        return duration;
    }
    
    /**
     * Create a new LicenseDuration instance with display order
     * 
     * @param name The name of the duration (e.g. Monthly, Annual)
     * @param durationMonths The duration in months
     * @param discountPercentage The discount percentage (0-100)
     * @param displayOrder The display order for sorting
     * @return The newly created LicenseDuration
     */
    default LicenseDuration createLicenseDuration(String name, Integer durationMonths, BigDecimal discountPercentage, Integer displayOrder) {
        LicenseDuration duration = createLicenseDuration(name, durationMonths, discountPercentage);
        // A null displayOrder replaces the default 0 and fails the not-null column on persist.
        duration.setDisplayOrder(displayOrder);
        return duration;
    }
    
    /**
     * Creates a monthly duration
     * @return The created monthly duration
     */
    default LicenseDuration createMonthlyDuration() {
        // The presets use displayOrder 1 to 5, rising with durationMonths, so both sort keys give
        // the same order. Discounts use scale 2 to match the column.
        return createLicenseDuration("Monthly", 1, BigDecimal.ZERO, 1);
    }
    
    /**
     * Creates a quarterly duration with 5% discount
     * @return The created quarterly duration
     */
    default LicenseDuration createQuarterlyDuration() {
        return createLicenseDuration("Quarterly", 3, new BigDecimal("5.00"), 2);
    }
    
    /**
     * Creates a half-yearly duration with 10% discount
     * @return The created half-yearly duration
     */
    default LicenseDuration createHalfYearlyDuration() {
        return createLicenseDuration("Half-yearly", 6, new BigDecimal("10.00"), 3);
    }
    
    /**
     * Creates an annual duration with 20% discount
     * @return The created annual duration
     */
    default LicenseDuration createAnnualDuration() {
        return createLicenseDuration("Annual", 12, new BigDecimal("20.00"), 4);
    }
    
    /**
     * Creates a biennial duration with 30% discount
     * @return The created biennial duration
     */
    default LicenseDuration createBiennialDuration() {
        return createLicenseDuration("Biennial", 24, new BigDecimal("30.00"), 5);
    }
}
