package be.tallenex.vaadincommon.core.init;

import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.data.LicenseDurationFactory;
import be.tallenex.vaadincommon.core.services.LicenseDurationService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Data initializer that creates default license durations on application startup
 * if they don't already exist. This ensures that common subscription periods
 * (monthly, quarterly, half-yearly, annual, biennial) are available.
 */
@Component
public class LicenseDurationDataInitializer {

    private static final Logger logger = LoggerFactory.getLogger(LicenseDurationDataInitializer.class);

    private final LicenseDurationService licenseDurationService;
    private final LicenseDurationFactory licenseDurationFactory;

    public LicenseDurationDataInitializer(LicenseDurationService licenseDurationService,
                                        LicenseDurationFactory licenseDurationFactory) {
        this.licenseDurationService = licenseDurationService;
        this.licenseDurationFactory = licenseDurationFactory;
    }

    /**
     * Initializes default license durations when the application starts.
     * Only creates durations if none exist yet.
     */
    @EventListener(ApplicationStartedEvent.class)
    public void initializeDefaultDurations() {
        // ApplicationStartedEvent is published before the ApplicationRunners, so the subscription
        // configuration runner assigns the durations created here on the same start.
        try {
            // Check if any license durations exist
            List<LicenseDuration> existingDurations = licenseDurationService.getAllDurations();

            // A null result is handled like an empty one. Any existing duration, even one that is
            // not a default, skips creation of all five.
            if (existingDurations != null && !existingDurations.isEmpty()) {
                logger.info("License durations already exist ({}), skipping initialization", existingDurations.size());
                return;
            }

            logger.info("No license durations found, creating default durations...");

            // Create default durations
            List<LicenseDuration> defaultDurations = List.of(
                licenseDurationFactory.createMonthlyDuration(),
                licenseDurationFactory.createQuarterlyDuration(),
                licenseDurationFactory.createHalfYearlyDuration(),
                licenseDurationFactory.createAnnualDuration(),
                licenseDurationFactory.createBiennialDuration()
            );

            for (LicenseDuration duration : defaultDurations) {
                // Each save stands on its own. If one fails, the earlier ones stay stored, and on
                // the next start the non-empty list skips the rest.
                licenseDurationService.save(duration);
                logger.info("Created license duration: {} ({} months, {}% discount)",
                    duration.getName(), duration.getDurationMonths(), duration.getDiscountPercentage());
            }

            logger.info("Successfully initialized {} default license durations", defaultDurations.size());

        } catch (Exception e) {
            // Errors are logged and swallowed so application startup continues without the
            // defaults.
            logger.error("Failed to initialize default license durations", e);
        }
    }
}
