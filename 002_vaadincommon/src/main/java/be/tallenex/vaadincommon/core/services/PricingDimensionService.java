/*
 * Exposes pricing dimension lookups as a Spring service: each query method runs in a read-only
 * transaction and passes its arguments straight to the repository handed to the parent class, with
 * paging for list views. The only method that writes, getOrCreateUsersDimension, first looks up
 * the "users" code. It builds and saves a new dimension only when that lookup finds nothing, so
 * repeated calls reuse the stored one.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.PricingDimension;
import be.tallenex.vaadincommon.core.data.PricingDimensionRepository;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PricingDimensionService extends AbstractService<PricingDimension, PricingDimensionRepository> {

    private final SubscriptionConfigurationService configurationService;

    public PricingDimensionService(PricingDimensionRepository repository, SubscriptionConfigurationService configurationService) {
        super(repository);
        this.configurationService = configurationService;
    }

    @Transactional(readOnly = true)
    public Optional<PricingDimension> findByCode(String code) {
        return repository.findByCode(code);
    }

    @Transactional(readOnly = true)
    public List<PricingDimension> findAllActive(SubscriptionConfiguration activeConfig) {
        // Only dimensions flagged active and tied to the given configuration come back, sorted by
        // displayOrder ascending. The caller supplies the configuration; this method does not
        // resolve the active one itself.
        return repository.findByActiveTrueAndSubscriptionConfigurationOrderByDisplayOrderAsc(activeConfig);
    }

    @Transactional(readOnly = true)
    public List<PricingDimension> findAllOrdered() {
        return repository.findAllByOrderByDisplayOrderAsc();
    }

    @Transactional(readOnly = true)
    public boolean existsByCode(String code) {
        return repository.existsByCode(code);
    }

    @Transactional(readOnly = true)
    public boolean existsByCodeInConfiguration(String code, SubscriptionConfiguration configuration) {
        return repository.existsByCodeAndSubscriptionConfiguration(code, configuration);
    }

    @Transactional(readOnly = true)
    public Optional<PricingDimension> findByUuid(String uuid) {
        return repository.findByUuid(uuid);
    }

    @Transactional(readOnly = true)
    public Page<PricingDimension> findAll(String filter, Pageable pageable) {
        if (filter == null || filter.trim().isEmpty()) {
            return repository.findAll(pageable);
        }
        // Simple implementation - you might want to add a custom query for better search
        return repository.findAll(pageable);
    }

    @Transactional(readOnly = true)
    public Page<PricingDimension> findBySubscriptionConfigurationId(Long subscriptionConfigurationId, String filter, Pageable pageable) {
        // A null or whitespace-only filter such as "  " falls through to the unfiltered page for
        // that configuration id. Any other filter is matched against the name as given, without
        // trimming.
        if (filter != null && !filter.trim().isEmpty()) {
            return repository.findBySubscriptionConfigurationIdAndNameContaining(subscriptionConfigurationId, filter, pageable);
        }
        return repository.findBySubscriptionConfigurationId(subscriptionConfigurationId, pageable);
    }

    /**
     * Get or create the default "users" dimension
     */
    @Transactional
    public PricingDimension getOrCreateUsersDimension() {
        // orElseGet defers the lambda, so the new entity is built and saved only when the lookup
        // misses, and both steps share one read-write transaction.
        return findByCode("users").orElseGet(() -> {
            PricingDimension dimension = new PricingDimension(
                    "users",
                    "Users",
                    "user",
                    "users"
            );
            dimension.setDescription("Number of users that can access the system");
            dimension.setActive(true);
            // Order 0 puts this dimension ahead of any with a higher displayOrder in the ascending
            // listings above.
            dimension.setDisplayOrder(0);
            return save(dimension);
        });
    }
}
