/*
 * Serves license durations through the repository inherited from AbstractService, listing, looking
 * up and paging them. The active list depends on SubscriptionConfigurationService: when a
 * configuration is active only its durations are returned, otherwise every active duration is. The
 * list queries sort by display order and then by duration in months.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.data.LicenseDurationRepository;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicenseDurationService extends AbstractService<LicenseDuration, LicenseDurationRepository> {
    private final SubscriptionConfigurationService configurationService;
    public LicenseDurationService(LicenseDurationRepository repository, SubscriptionConfigurationService configurationService) {
        super(repository);
        this.configurationService = configurationService;
    }
    
    @Transactional(readOnly = true)
    public List<LicenseDuration> getActiveDurations() {
        // Get the active configuration
        Optional<SubscriptionConfiguration> activeConfig = configurationService.getActiveConfiguration();
        
        // Without an active configuration, the active durations of every configuration are
        // returned. In both queries equal display orders fall back to months, so entries with
        // display order 1 and 12 and 3 months come out as 3 then 12.
        if (activeConfig.isEmpty()) {
            // If no active configuration, return all active durations
            return repository.findByActiveTrueOrderByDisplayOrderAscDurationMonthsAsc();
        }
        
        // Return durations for the active configuration
        return repository.findByActiveTrueAndSubscriptionConfigurationOrderByDisplayOrderAscDurationMonthsAsc(activeConfig.get());
    }

    /**
     * Includes inactive durations, with the same display-order-then-months sort.
     */
    public List<LicenseDuration> getAllDurations() {
        return repository.findAllByOrderByDisplayOrderAscDurationMonthsAsc();
    }

    @Transactional(readOnly = true)
    public LicenseDuration findByDurationMonths(Integer durationMonths) {
        return repository.findByDurationMonths(durationMonths);
    }
    
    @Transactional(readOnly = true)
    public Optional<LicenseDuration> findByUuid(String uuid) {
        return repository.findByUuid(uuid);
    }
    
    @Transactional(readOnly = true)
    public Page<LicenseDuration> findAll(String filter, Pageable pageable) {
        if (filter == null || filter.trim().isEmpty()) {
            return repository.findAll(pageable);
        } else {
            // The filter is not applied yet; all durations are returned
            return repository.findAll(pageable);
        }
    }
    
    @Transactional(readOnly = true)
    public Page<LicenseDuration> findBySubscriptionConfigurationId(Long subscriptionConfigurationId, String filter, Pageable pageable) {
        // A null, empty or whitespace-only filter such as "  " pages every duration of the
        // configuration; any other filter is passed untrimmed to the name-containing query, so "
        // gold" keeps its leading space.
        if (filter == null || filter.trim().isEmpty()) {
            return repository.findBySubscriptionConfigurationId(subscriptionConfigurationId, pageable);
        } else {
            return repository.findBySubscriptionConfigurationIdAndNameContaining(subscriptionConfigurationId, filter, pageable);
        }
    }
}
