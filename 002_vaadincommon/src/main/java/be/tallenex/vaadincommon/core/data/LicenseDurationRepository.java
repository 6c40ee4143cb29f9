package be.tallenex.vaadincommon.core.data;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository
public interface LicenseDurationRepository extends AbstractRepository<LicenseDuration> {
    
    /**
     * Returns active durations only, in the same order as LicenseDuration.compareTo.
     */
    List<LicenseDuration> findByActiveTrueOrderByDisplayOrderAscDurationMonthsAsc();
    
    /**
     * Includes inactive durations.
     */
    List<LicenseDuration> findAllByOrderByDisplayOrderAscDurationMonthsAsc();
    
    /**
     * Returns null when no row matches. Throws IncorrectResultSizeDataAccessException when several
     * rows share the month count.
     */
    LicenseDuration findByDurationMonths(Integer durationMonths);
    
    // Find active license durations for a specific subscription configuration
    List<LicenseDuration> findByActiveTrueAndSubscriptionConfigurationOrderByDisplayOrderAscDurationMonthsAsc(
        SubscriptionConfiguration subscriptionConfiguration);
    
    // Find all license durations for a specific subscription configuration
    List<LicenseDuration> findBySubscriptionConfigurationOrderByDisplayOrderAscDurationMonthsAsc(
        SubscriptionConfiguration subscriptionConfiguration);
        
    // Find all license durations for a specific subscription configuration with pagination
    Page<LicenseDuration> findBySubscriptionConfigurationId(
        Long subscriptionConfigurationId, Pageable pageable);
        
    // Find all license durations for a specific subscription configuration with pagination and search
    Page<LicenseDuration> findBySubscriptionConfigurationIdAndNameContaining(
        Long subscriptionConfigurationId, String nameContaining, Pageable pageable);
}
