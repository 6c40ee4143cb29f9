/*
 * Runs as an ApplicationRunner at order 100 and, inside one transaction, makes sure every
 * subscription formula, pricing dimension and license duration belongs to a configuration. On a
 * database with no configuration it creates an active default one and attaches entities to it;
 * otherwise it attaches only entities with no configuration to the active one, or to the first
 * listed one when none is active. A final step activates the first configuration if none is
 * active. Both branches share assignAllEntitiesToConfiguration, which reads the repositories
 * directly and leaves existing assignments alone.
 */
package be.tallenex.vaadincommon.core.init;

import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.data.LicenseDurationRepository;
import be.tallenex.vaadincommon.core.data.PricingDimension;
import be.tallenex.vaadincommon.core.data.PricingDimensionRepository;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaRepository;
import be.tallenex.vaadincommon.core.services.LicenseDurationService;
import be.tallenex.vaadincommon.core.services.PricingDimensionService;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.services.SubscriptionFormulaService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Initializes subscription configuration data on application startup.
 * Creates a default configuration if none exists and assigns any unassigned entities to it.
 */
@Component
@Order(100)
public class SubscriptionConfigurationDataInitializer implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(SubscriptionConfigurationDataInitializer.class);

    private final SubscriptionConfigurationService configurationService;
    private final SubscriptionFormulaService formulaService;
    private final PricingDimensionService dimensionService;
    private final LicenseDurationService durationService;
    private final SubscriptionFormulaRepository formulaRepository;
    private final PricingDimensionRepository dimensionRepository;
    private final LicenseDurationRepository durationRepository;

    public SubscriptionConfigurationDataInitializer(
            SubscriptionConfigurationService configurationService,
            SubscriptionFormulaService formulaService,
            PricingDimensionService dimensionService,
            LicenseDurationService durationService,
            SubscriptionFormulaRepository formulaRepository,
            PricingDimensionRepository dimensionRepository,
            LicenseDurationRepository durationRepository) {
        this.configurationService = configurationService;
        this.formulaService = formulaService;
        this.dimensionService = dimensionService;
        this.durationService = durationService;
        this.formulaRepository = formulaRepository;
        this.dimensionRepository = dimensionRepository;
        this.durationRepository = durationRepository;
    }

    /**
     * The helpers are private calls on this instance, so creation, assignment and activation all
     * share the transaction Spring opens for run, and by default an unchecked exception from any
     * step rolls back everything done in this run.
     */
    @Override
    @Transactional
    public void run(ApplicationArguments args) {
        log.info("Initializing subscription configuration data...");

        // Check if any configurations exist
        long configCount = configurationService.count();

        // Only a count of zero creates a configuration, so restarting the application does not add
        // a second default; with one or more configurations the existing ones are reused.
        if (configCount == 0) {
            log.info("No subscription configuration found. Creating default configuration...");
            createDefaultConfiguration();
        } else {
            log.info("Subscription configuration already exists. Checking for unassigned entities...");
            assignUnassignedEntities();
        }

        // Ensure at least one configuration is active
        if (!configurationService.hasActiveConfiguration()) {
            log.warn("No active configuration found. Activating the first available configuration...");
            List<SubscriptionConfiguration> allConfigs = configurationService.findAll();
            if (!allConfigs.isEmpty()) {
                configurationService.activate(allConfigs.get(0).getId());
                log.info("Activated configuration: {}", allConfigs.get(0).getName());
            }
        }

        log.info("Subscription configuration initialization complete.");
    }

    private void createDefaultConfiguration() {
        // Create the default configuration
        SubscriptionConfiguration defaultConfig = new SubscriptionConfiguration("Default Configuration",
                "Automatically created default configuration containing all existing subscription formulas, pricing dimensions, and license durations.");
        // Setting these before create means the configuration is stored already active, rather
        // than being switched on later through activate.
        defaultConfig.setActive(true);
        defaultConfig.setDisplayOrder(0);

        // The variable is replaced by what create returns, so the logged ID and the entities
        // assigned below refer to the persisted configuration.
        defaultConfig = configurationService.create(defaultConfig);
        log.info("Created default configuration with ID: {}", defaultConfig.getId());

        // Assign all existing entities to this configuration
        assignAllEntitiesToConfiguration(defaultConfig);
    }

    /**
     * The target is the active configuration if the service reports one, otherwise element 0 of
     * findAll, otherwise null, in which case nothing is assigned and only a warning is logged.
     */
    private void assignUnassignedEntities() {
        // Get the active configuration or first available configuration
        SubscriptionConfiguration targetConfig = configurationService.getActiveConfiguration()
            .orElseGet(() -> {
                List<SubscriptionConfiguration> allConfigs = configurationService.findAll();
                return allConfigs.isEmpty() ? null : allConfigs.get(0);
            });

        if (targetConfig == null) {
            log.warn("No configuration available to assign unassigned entities.");
            return;
        }

        assignAllEntitiesToConfiguration(targetConfig);
    }

    /**
     * Only entities whose configuration is null are changed, so earlier assignments are never
     * moved. Example: with 3 formulas of which 1 is unassigned, 5 dimensions all assigned and 5
     * durations none assigned, the log reports 1, 0 and 5; an immediate second run reports 0, 0
     * and 0.
     */
    private void assignAllEntitiesToConfiguration(SubscriptionConfiguration configuration) {
        int formulasAssigned = 0;
        int dimensionsAssigned = 0;
        int durationsAssigned = 0;

        // Assign all unassigned formulas
        List<SubscriptionFormula> allFormulas = formulaRepository.findAll();
        for (SubscriptionFormula formula : allFormulas) {
            if (formula.getSubscriptionConfiguration() == null) {
                formula.setSubscriptionConfiguration(configuration);
                // Each changed entity is saved on its own through its repository, and every save
                // belongs to the transaction of run.
                formulaRepository.save(formula);
                formulasAssigned++;
            }
        }

        // Assign all unassigned pricing dimensions
        List<PricingDimension> allDimensions = dimensionRepository.findAll();
        for (PricingDimension dimension : allDimensions) {
            if (dimension.getSubscriptionConfiguration() == null) {
                dimension.setSubscriptionConfiguration(configuration);
                dimensionRepository.save(dimension);
                dimensionsAssigned++;
            }
        }

        // Assign all unassigned license durations
        List<LicenseDuration> allDurations = durationRepository.findAll();
        for (LicenseDuration duration : allDurations) {
            if (duration.getSubscriptionConfiguration() == null) {
                duration.setSubscriptionConfiguration(configuration);
                durationRepository.save(duration);
                durationsAssigned++;
            }
        }

        // The counts cover only entities changed in this call, not how many the configuration
        // holds in total.
        log.info("Assigned {} formulas, {} dimensions, and {} durations to configuration: {}",
                formulasAssigned, dimensionsAssigned, durationsAssigned, configuration.getName());
    }
}
