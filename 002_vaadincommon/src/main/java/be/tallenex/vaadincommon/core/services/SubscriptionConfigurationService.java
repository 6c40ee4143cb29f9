package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.data.SubscriptionConfigurationRepository;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaRepository;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SubscriptionConfigurationService {

    private final SubscriptionConfigurationRepository repository;
    private final SubscriptionFormulaRepository formulaRepository;

    public SubscriptionConfigurationService(SubscriptionConfigurationRepository repository,
                                            SubscriptionFormulaRepository formulaRepository) {
        this.repository = repository;
        this.formulaRepository = formulaRepository;
    }

    /**
     * Get the currently active subscription configuration
     */
    public Optional<SubscriptionConfiguration> getActiveConfiguration() {
        return repository.findByActiveTrue();
    }

    /**
     * Get all active subscription formulas from the active configuration
     */
    @Transactional(readOnly = true)
    public List<SubscriptionFormula> getActiveSubscriptionFormulas() {
        // Inactive formulas are dropped, and having no active configuration yields an empty list.
        // Both results are unmodifiable.
        return getActiveConfiguration()
                .map(config -> config.getSubscriptionFormulas().stream()
                        .filter(SubscriptionFormula::isActive)
                        .toList())
                .orElse(Collections.emptyList());
    }

    /**
     * Get all configurations
     */
    public List<SubscriptionConfiguration> findAll() {
        return repository.findAllByOrderByDisplayOrderAsc();
    }

    /**
     * Get a configuration by ID
     */
    public Optional<SubscriptionConfiguration> findById(Long id) {
        return repository.findById(id);
    }

    /**
     * Create a new subscription configuration
     */
    public SubscriptionConfiguration create(SubscriptionConfiguration configuration) {
        // If this configuration is being set as active, deactivate all others
        if (configuration.isActive()) {
            // This runs before the save, so the new active configuration never coexists with an
            // older active one in this transaction.
            deactivateAllConfigurations();
            configuration.setActivatedAt(LocalDateTime.now());
        }
        return repository.save(configuration);
    }

    /**
     * Update a subscription configuration
     */
    public SubscriptionConfiguration update(SubscriptionConfiguration configuration) {
        // If this configuration is being set as active, deactivate all others
        if (configuration.isActive()) {
            Optional<SubscriptionConfiguration> currentActive = getActiveConfiguration();
            // Other configurations are deactivated, and activatedAt is stamped, only when a
            // different configuration is currently active. If none is active, or this one already
            // is, activatedAt keeps its value.
            if (currentActive.isPresent() && !currentActive.get().getId().equals(configuration.getId())) {
                deactivateAllConfigurations();
                configuration.setActivatedAt(LocalDateTime.now());
            }
        }
        return repository.save(configuration);
    }

    /**
     * Activate a subscription configuration (and deactivate all others)
     */
    public SubscriptionConfiguration activate(Long id) {
        // An unknown id throws IllegalArgumentException. The target is activated only after the
        // bulk deactivation, so it ends up as the single active configuration even if it was
        // active before.
        SubscriptionConfiguration configuration = repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Configuration not found with id: " + id));

        // Deactivate all other configurations
        deactivateAllConfigurations();

        // Activate this one
        configuration.activate();
        return repository.save(configuration);
    }

    /**
     * Deactivate a configuration
     */
    public SubscriptionConfiguration deactivate(Long id) {
        SubscriptionConfiguration configuration = repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Configuration not found with id: " + id));

        configuration.deactivate();
        return repository.save(configuration);
    }

    /**
     * Delete a configuration
     */
    public void delete(Long id) {
        SubscriptionConfiguration configuration = repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Configuration not found with id: " + id));

        // An active configuration must be deactivated first, so a delete never leaves the system
        // without one by accident.
        if (configuration.isActive()) {
            throw new IllegalStateException("Cannot delete an active configuration. Deactivate it first.");
        }

        // The formulas go first: their dimensions and price tiers refer to the configuration's
        // pricing dimensions, which the cascade would otherwise remove before them.
        formulaRepository.deleteAll(List.copyOf(configuration.getSubscriptionFormulas()));
        configuration.getSubscriptionFormulas().clear();
        repository.delete(configuration);
    }

    /**
     * Deactivate all configurations
     */
    private void deactivateAllConfigurations() {
        // Loads every configuration, but only the ones currently active are changed and saved.
        List<SubscriptionConfiguration> allConfigurations = repository.findAll();
        for (SubscriptionConfiguration config : allConfigurations) {
            if (config.isActive()) {
                config.deactivate();
                repository.save(config);
            }
        }
    }

    /**
     * Check if an active configuration exists
     */
    public boolean hasActiveConfiguration() {
        return repository.countByActiveTrue() > 0;
    }

    /**
     * Count all configurations
     */
    public long count() {
        return repository.count();
    }

    /**
     * Find configuration by UUID
     */
    public Optional<SubscriptionConfiguration> findByUuid(String uuid) {
        return repository.findByUuid(uuid);
    }
}
