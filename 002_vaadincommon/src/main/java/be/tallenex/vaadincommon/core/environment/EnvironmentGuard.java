package be.tallenex.vaadincommon.core.environment;

import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.data.Configuration;
import be.tallenex.vaadincommon.core.data.ConfigurationRepository;

import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationListener;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Central safety mechanism that ties the runtime environment to the database it is connected to.
 *
 * <p>The database carries a reserved <em>environment stamp</em> row ({@value #STAMP_CONFIG_NAME}) in the {@code configuration}
 * table. Once the application is ready, this guard compares the stamped environment against the runtime environment and decides:
 * <ul>
 *     <li>stamp equals runtime environment → nothing to do</li>
 *     <li>stamp is empty → sanitize and stamp, except on production where the database is only stamped</li>
 *     <li>stamp is PRODUCTION but the runtime is not → sanitize and stamp</li>
 *     <li>runtime is PRODUCTION but the stamp names another environment → refuse to start (non-prod data attached to prod)</li>
 *     <li>otherwise → just stamp the database, never destroy data</li>
 * </ul>
 * When sanitization runs, all sanitizers are executed inside <strong>one transaction</strong>; the stamp write is part of the
 * same transaction, so a failure mid-way leaves the old stamp in place and the cleanup is retried on the next start.
 */
@Component
@Order(100)
public class EnvironmentGuard implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger logger = LoggerFactory.getLogger(EnvironmentGuard.class);

    /** Reserved configuration row holding the environment stamp. */
    public static final String STAMP_CONFIG_NAME = "system.environment";

    private final EnvironmentProperties environmentProperties;
    private final ConfigurationRepository configurationRepository;
    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;
    private final List<ProductionDataSanitizer> sanitizers;
    private final ObjectProvider<CacheManager> cacheManagerProvider;

    public EnvironmentGuard(EnvironmentProperties environmentProperties,
                            ConfigurationRepository configurationRepository,
                            JdbcTemplate jdbcTemplate,
                            PlatformTransactionManager transactionManager,
                            List<ProductionDataSanitizer> sanitizers,
                            ObjectProvider<CacheManager> cacheManagerProvider) {
        this.environmentProperties = environmentProperties;
        this.configurationRepository = configurationRepository;
        this.jdbcTemplate = jdbcTemplate;
        // The transactions are programmatic, so run() gets transaction boundaries even when it is
        // called directly on this instance.
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // Sanitizers are sorted once at construction. The stream sort is stable, so sanitizers
        // with equal order values keep their injected list order.
        this.sanitizers = sanitizers.stream()
                .sorted(Comparator.comparingInt(ProductionDataSanitizer::getOrder))
                .toList();
        this.cacheManagerProvider = cacheManagerProvider;
    }

    /** The decision the guard takes for a given runtime environment and database stamp. */
    enum Decision {
        /** Stamp already matches the runtime environment — nothing to do. */
        NONE,
        /** Stamp does not match, but no destructive cleanup is required — just (re)stamp the database. */
        STAMP_ONLY,
        /** Run all destructive sanitization passes, then stamp the database. */
        SANITIZE_AND_STAMP,
        /** Refuse to boot: a non-production database is attached to a production runtime. */
        REFUSE_TO_BOOT
    }

    /**
     * Pure decision logic, without side effects.
     */
    static Decision decide(ApplicationEnvironment runtime, String stamp) {
        // A blank stamp counts the same as a missing row and leads to the first-start branch.
        boolean stampEmpty = stamp == null || stamp.isBlank();
        // The comparison trims but is case-sensitive. A stamp of 'production' is not PRODUCTION:
        // on a production runtime it leads to REFUSE_TO_BOOT.
        if (!stampEmpty && runtime.name().equals(stamp.trim())) {
            return Decision.NONE;
        }
        if (stampEmpty) {
            // First start on this database: only a sanitization pass if it is not production (production needs none).
            return runtime == ApplicationEnvironment.PRODUCTION
                    ? Decision.STAMP_ONLY
                    : Decision.SANITIZE_AND_STAMP;
        }
        // This is reached only with a non-production runtime, because a PRODUCTION runtime with a
        // PRODUCTION stamp already returned NONE.
        if (ApplicationEnvironment.PRODUCTION.name().equals(stamp.trim())) {
            // Database was stamped production but now runs under a non-production environment → destructive cleanup.
            return Decision.SANITIZE_AND_STAMP;
        }
        // Any stamp that names no known environment also ends here on a production runtime.
        if (runtime == ApplicationEnvironment.PRODUCTION) {
            // Non-production (or unknown) stamp on a production runtime → non-prod data leaking into production.
            return Decision.REFUSE_TO_BOOT;
        }
        // Stamp does not match the runtime, but it is not production either → no destructive cleanup, just restamp.
        return Decision.STAMP_ONLY;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        run();
    }

    public void run() {
        // Non-null for a Spring-created EnvironmentProperties, because its validation throws
        // before startup otherwise.
        ApplicationEnvironment runtime = environmentProperties.getEnvironment();
        String stamp = readStamp();
        Decision decision = decide(runtime, stamp);
        // The stamp is logged as read and may be null.
        logger.info("Environment guard: runtime={}, dbStamp={}, decision={}", runtime, stamp, decision);

        switch (decision) {
            case NONE -> { /* matching stamp, nothing to do */ }
            // The stamp write runs in a transaction, so deleting duplicate stamp rows and saving
            // commit together.
            case STAMP_ONLY -> transactionTemplate.executeWithoutResult(status -> writeStamp(runtime));
            case SANITIZE_AND_STAMP -> {
                // If any sanitizer throws, everything rolls back, including the stamp. The
                // exception propagates, and the next start sees the old stamp and retries.
                transactionTemplate.executeWithoutResult(status -> {
                    SanitizationContext ctx = new SanitizationContext(jdbcTemplate, runtime);
                    for (ProductionDataSanitizer sanitizer : sanitizers) {
                        logger.info("Running sanitizer {} (order {})",
                                sanitizer.getClass().getSimpleName(), sanitizer.getOrder());
                        sanitizer.sanitize(ctx);
                    }
                    // Stamp inside the same transaction: only stamped when the whole cleanup succeeded.
                    writeStamp(runtime);
                    logger.warn("Database was sanitized for non-production usage and stamped as {}", runtime);
                });
                // Sanitization bypasses the service layer, so cached configuration values must be evicted.
                cacheManagerProvider.ifAvailable(cacheManager -> {
                    // If no cache with this name exists, nothing is cleared.
                    Cache cache = cacheManager.getCache("configOptions");
                    if (cache != null) {
                        cache.clear();
                        logger.info("Cleared configOptions cache after sanitization");
                    }
                });
            }
            // This propagates out of the ready-event listener and makes application startup fail.
            case REFUSE_TO_BOOT -> throw new IllegalStateException(
                    "FATAL: runtime environment is PRODUCTION but the database is stamped as '" + stamp
                            + "'. A non-production database appears to be attached to a production runtime. Refusing to start.");
        }
    }

    /**
     * Returns null when no row exists or the earliest row holds a null value. decide treats both
     * as an empty stamp. Every row must have a non-null id, or the comparator throws.
     */
    private String readStamp() {
        List<Configuration> rows = configurationRepository.findAllByName(STAMP_CONFIG_NAME);
        if (rows.isEmpty()) {
            return null;
        }
        // If several rows share the name, use the deterministic earliest row — same as writeStamp.
        return rows.stream()
                .min(Comparator.comparing(AbstractEntity::getId))
                .map(Configuration::getValue)
                .orElse(null);
    }

    /**
     * Callers run this inside a transaction, so duplicate deletion and the save succeed or fail
     * together.
     */
    private void writeStamp(ApplicationEnvironment environment) {
        List<Configuration> rows = configurationRepository.findAllByName(STAMP_CONFIG_NAME);
        Configuration stamp;
        if (rows.isEmpty()) {
            stamp = new Configuration();
            stamp.setName(STAMP_CONFIG_NAME);
            // Scope and data type are set only on a newly created row. An existing row keeps its
            // own.
            stamp.setScope("APPLICATION");
            stamp.setDataType("STRING");
        } else {
            // Use a deterministic row (the earliest by id) so repeated writes always target the same row.
            stamp = rows.stream()
                    .min(Comparator.comparing(AbstractEntity::getId))
                    .orElseThrow();
            // Example: rows with ids 5, 7 and 9. Row 5 keeps and receives the value; rows 7 and 9
            // are deleted.
            if (rows.size() > 1) {
                // Self-heal: remove duplicate stamp rows so the stamp can never become ambiguous.
                List<Configuration> duplicates = rows.stream()
                        .filter(row -> !row.getId().equals(stamp.getId()))
                        .toList();
                configurationRepository.deleteAll(duplicates);
                logger.warn("Healed {} duplicate {} rows", duplicates.size(), STAMP_CONFIG_NAME);
            }
        }
        stamp.setValue(environment.name());
        configurationRepository.save(stamp);
    }
}
