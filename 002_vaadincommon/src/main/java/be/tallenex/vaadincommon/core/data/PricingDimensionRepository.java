package be.tallenex.vaadincommon.core.data;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface PricingDimensionRepository extends AbstractRepository<PricingDimension> {
    
    /**
     * Throws IncorrectResultSizeDataAccessException if several rows share the code.
     */
    Optional<PricingDimension> findByCode(String code);
    
    /**
     * Returns active dimensions only, ordered by displayOrder alone, so ties come back in
     * unspecified order.
     */
    List<PricingDimension> findByActiveTrueOrderByDisplayOrderAsc();
    
    List<PricingDimension> findAllByOrderByDisplayOrderAsc();
    
    /**
     * Checks the code across all configurations; existsByCodeAndSubscriptionConfiguration limits
     * the check to one configuration.
     */
    boolean existsByCode(String code);

    /**
     * Check if a pricing dimension with the given code exists for the subscription configuration
     */
    boolean existsByCodeAndSubscriptionConfiguration(String code, SubscriptionConfiguration subscriptionConfiguration);

    // Methoden für Configuration-basierte Abfragen
    List<PricingDimension> findByActiveTrueAndSubscriptionConfigurationOrderByDisplayOrderAsc(SubscriptionConfiguration subscriptionConfiguration);
    List<PricingDimension> findBySubscriptionConfigurationOrderByDisplayOrderAsc(SubscriptionConfiguration subscriptionConfiguration);

    /**
     * Finds all pricing dimensions for a specific subscription configuration with pagination
     */
    Page<PricingDimension> findBySubscriptionConfigurationId(Long subscriptionConfigurationId, Pageable pageable);

    /**
     * Finds all pricing dimensions for a specific subscription configuration with pagination and search
     */
    Page<PricingDimension> findBySubscriptionConfigurationIdAndNameContaining(
        Long subscriptionConfigurationId, String nameContaining, Pageable pageable);

}
