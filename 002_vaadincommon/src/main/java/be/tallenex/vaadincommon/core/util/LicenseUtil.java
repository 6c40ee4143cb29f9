package be.tallenex.vaadincommon.core.util;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigCategory;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigOption;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.session.SessionLicenseDetails;

import java.time.LocalDate;

/**
 * Utility for determine if a license should be active based on the status and
 * the validity period
 * 
 */
public class LicenseUtil {

    /**
     * Determine if the given license is currently valid as of {@link LocalDate#now()}
     * 
     * @param license
     */
    public static boolean isLicenseCurrentlyValid(License license) {
        return isLicenseCurrentlyValid(
                license.getStatus(),
                license.getStartDate(),
                license.getEndDate(),
                LocalDate.now()
        );
    }

    /**
     * Determine if a license is currently valid based on the status, validity period and the current date
     * @param status
     * @param startDate start date of the license
     * @param endDate end date of the license
     * @param today the current date
     */
    public static boolean isLicenseCurrentlyValid(
            LicenseStatus status,
            LocalDate startDate,
            LocalDate endDate,
            LocalDate today
    ) {
        // Only these three statuses can be valid; any other status, or null, is invalid regardless
        // of dates.
        if (status != LicenseStatus.ACTIVE
                && status != LicenseStatus.TRIAL
                && status != LicenseStatus.EXPIRING_SOON) {
            return false;
        }

        // Check today's date is not before start or after end date
        if (today.isBefore(startDate) || today.isAfter(endDate)) {
            return false;
        }

        return true;
    }

    
    /**
     * Checks only the option's own feature, not its category. Null details or no license
     * requirement means the option is always shown.
     */
    public static boolean isOptionValidForSubscription(ConfigOption option, SessionLicenseDetails licenseDetails) {
        // When no license is needed, categories and options may be shown
        // When a license is present, check if no feature is required or if the feature is available
        // If a feature is required but not available, categories and options may not be shown
        if (licenseDetails == null || !licenseDetails.isLicenseRequired() || option.getFeature() == null) {
            return true;
        }
        return licenseDetails.getFeatures().contains(option.getFeature());
    }

    public static boolean isCategoryValidForSubscription(ConfigCategory category, SessionLicenseDetails licenseDetails) {
        // When no license is needed, categories and options may be shown
        // When a license is present, check if no feature is required or if the feature is available
        // If a feature is required but not available, categories and options may not be shown
        if (licenseDetails == null || !licenseDetails.isLicenseRequired() || category.getFeature() == null) {
            return true;
        }

        return licenseDetails.getFeatures().contains(category.getFeature());
    }
    
    /**
     * Check if the system settings option belongs to a category valid for subscription.
     * This looks for category of option and then the parent category (if exists) until the top-level category is found.
     * @param option
     * @return
     */
    public static boolean isOptionAvailableForSubscription(ConfigOption option, SessionLicenseDetails licenseDetails) {
        // The option's own feature is checked first, then each category up to the root; any
        // missing feature hides the option. The parent chain must end in null, or this loop does
        // not end.
        if (licenseDetails == null || !licenseDetails.isLicenseRequired()) {
            return true;
        }

        if (!isOptionValidForSubscription(option, licenseDetails)) {
            return false;
        }

        ConfigCategory category = option.getCategory();
        while (category != null) {
            boolean validForSubscription = isCategoryValidForSubscription(category, licenseDetails);
            if (!validForSubscription) {
                return false;
            } else {
                category = category.getParentCategory();
            }
        }

        return true;
    }
    
    /**
     * Checks only the direct category, never its parents.
     */
    public static boolean isOptionCategoryValidForSubscription(ConfigOption option, SessionLicenseDetails licenseDetails) {
        // When no license is needed, categories and options may be shown
        // When a license is present, check if no feature is required or if the feature is available
        // If a feature is required but not available, categories and options may not be shown
        if (licenseDetails == null || !licenseDetails.isLicenseRequired() || option.getCategory() == null
                || option.getCategory().getFeature() == null) {
            return true;
        }
        return licenseDetails.getFeatures().contains(option.getCategory().getFeature());
    }

}
