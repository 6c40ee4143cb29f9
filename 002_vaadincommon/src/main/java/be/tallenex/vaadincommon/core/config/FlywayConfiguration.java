/*
 * Runs Flyway database migrations once the Spring application has finished starting, in up to
 * three independent sets: core, upgrade and app. Each set has its own script locations, history
 * table, repair flag and baseline version, all read from application.flyway.* properties, and a
 * master flag can skip everything. The ready-event listener checks the JPA EntityManagerFactory,
 * then migrateAll builds and runs each enabled set in a fixed order through migrate, which can
 * repair before migrating. Any failure is logged and rethrown unchecked.
 */
package be.tallenex.vaadincommon.core.config;

import jakarta.persistence.EntityManagerFactory;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * Among listeners for the same event, lower order values run first, so 0 puts this ahead of
 * listeners left at the default lowest precedence.
 */
@Configuration
@Order(0)
public class FlywayConfiguration implements ApplicationListener<ApplicationReadyEvent> {
    private static final Logger logger = LoggerFactory.getLogger(FlywayConfiguration.class);

    private final DataSource dataSource;
    private final EntityManagerFactory entityManagerFactory;

    /**
     * This is the master switch: when it is false, onApplicationEvent returns at once and none of
     * the per-set flags below have any effect.
     */
    @Value("${application.flyway.enabled:true}")
    private boolean flywayEnabled;

    @Value("${application.flyway.core.enabled:true}")
    private boolean coreFlywayEnabled;

    @Value("${application.flyway.core.repair:false}")
    private boolean coreFlywayRepair;

    /**
     * This value is passed to Flyway's baselineVersion(String), which parses it as a version such
     * as 1 or 1.2.
     */
    @Value("${application.flyway.core.baseline-version:1}")
    private String coreFlywayBaselineVersion;

    /**
     * The upgrade set is the only one disabled by default, and its baseline starts at 100 rather
     * than 1.
     */
    @Value("${application.flyway.upgrade.enabled:false}")
    private boolean upgradeFlywayEnabled;

    @Value("${application.flyway.upgrade.repair:false}")
    private boolean upgradeFlywayRepair;

    @Value("${application.flyway.upgrade.baseline-version:100}")
    private String upgradeFlywayBaselineVersion;

    @Value("${application.flyway.app.enabled:true}")
    private boolean appFlywayEnabled;

    @Value("${application.flyway.app.repair:false}")
    private boolean appFlywayRepair;

    @Value("${application.flyway.app.baseline-version:1}")
    private String appFlywayBaselineVersion;


    /**
     * The dotted package is turned into a classpath folder in createAppFlyway, so the default app
     * maps to classpath:app/migrations.
     */
    @Value("${application.package:app}")
    private String appPackage;

    public FlywayConfiguration(DataSource dataSource, EntityManagerFactory entityManagerFactory) {
        this.dataSource = dataSource;
        this.entityManagerFactory = entityManagerFactory;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        if (!flywayEnabled) {
            logger.info("Flyway migrations are disabled. Skipping migration process.");
            return;
        }

        logger.info("=================================================================");
        logger.info("Application is ready. Starting Flyway migrations...");
        logger.info("EntityManagerFactory is initialized: {}", entityManagerFactory != null);
        logger.info("Hibernate schema creation is complete. Now running Flyway migrations.");
        logger.info("=================================================================");

        // The check runs after the log lines above, which already report the null case. A null
        // factory aborts the process before any migration runs.
        if (entityManagerFactory == null) {
            throw new IllegalStateException("EntityManagerFactory is not initialized");
        }

        try {
            migrateAll();

            logger.info("=================================================================");
            logger.info("All Flyway migrations completed successfully.");
            logger.info("=================================================================");
        } catch (Exception e) {
            logger.error("Error running Flyway migrations", e);
            // Wrapping the error lets it leave onApplicationEvent, which cannot declare checked
            // exceptions, while keeping the original cause.
            throw new RuntimeException("Failed to run Flyway migrations", e);
        }
    }

    /**
     * Sets run in order: core, then upgrade, then app. An exception from one set stops the later
     * ones because nothing here catches it. A direct call bypasses the master flag and the
     * EntityManagerFactory check, which live only in onApplicationEvent.
     */
    public void migrateAll() {
        if (coreFlywayEnabled) {
            logger.info("=> Flyway migration - core");
            Flyway coreSetupFlyway = createCoreSetupFlyway();
            migrate(coreSetupFlyway, coreFlywayRepair);
        }

        if (upgradeFlywayEnabled) {
            logger.info("=> Flyway migration - upgrade");
            Flyway coreUpgradeFlyway = createCoreUpgradeFlyway();
            migrate(coreUpgradeFlyway, upgradeFlywayRepair);
        }

        if (appFlywayEnabled) {
            logger.info("=> Flyway migration - app");
            Flyway appFlyway = createAppFlyway();
            migrate(appFlyway, appFlywayRepair);
        }
    }

    /**
     * With baselineOnMigrate, a non-empty schema that lacks flyway_history_core is first stamped
     * at the baseline version. With the default of 1, a V1 script counts as applied and only V2
     * onward run.
     */
    private Flyway createCoreSetupFlyway() {
        return Flyway.configure()
                .dataSource(dataSource)
                .locations(
                        "classpath:db/migration/core",
                        "classpath:be/tallenex/vaadincommon/core/migrations/core"
                )
                .table("flyway_history_core")
                .baselineOnMigrate(true)
                .baselineVersion(coreFlywayBaselineVersion)
                .load();
    }

    private Flyway createCoreUpgradeFlyway() {
        return Flyway.configure()
                .dataSource(dataSource)
                .locations(
                        "classpath:db/migration/upgrade",
                        "classpath:be/tallenex/vaadincommon/core/migrations/upgrade"
                )
                .table("flyway_history_core_upgrade")
                .baselineOnMigrate(true)
                .baselineVersion(upgradeFlywayBaselineVersion)
                .load();
    }

    /**
     * This follows the same pattern but uses Flyway's default history table name. For example, an
     * appPackage of com.example.app yields classpath:com/example/app/migrations.
     */
    private Flyway createAppFlyway() {
        return Flyway.configure()
                .dataSource(dataSource)
                .locations(
                        "classpath:db/migration/app",
                        "classpath:" + appPackage.replace(".", "/") + "/migrations"
                )
                .table("flyway_schema_history")
                .baselineOnMigrate(true)
                .baselineVersion(appFlywayBaselineVersion)
                .load();
    }

    /**
     * When requested, repair runs first: it clears failed entries and realigns recorded checksums
     * with the scripts present, so a set stuck after a failed or edited script can migrate again.
     * migrationsExecuted is 0 when the schema is already current.
     */
    private void migrate(Flyway flyway, boolean repair) {
        if (repair) {
            flyway.repair();
        }
        int migrationsExecuted = flyway.migrate().migrationsExecuted;
        logger.info("Flyway migrations completed successfully. Executed {} migrations.", migrationsExecuted);
    }
}
