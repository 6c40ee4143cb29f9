package be.tallenex.vaadincommon.core.environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Shared context handed to every {@link ProductionDataSanitizer} during a single sanitization run.
 */
public class SanitizationContext {

    private static final Logger logger = LoggerFactory.getLogger(SanitizationContext.class);

    private final JdbcTemplate jdbcTemplate;
    private final ApplicationEnvironment targetEnvironment;

    /**
     * Created once per run and handed to every sanitizer in order.
     */
    public SanitizationContext(JdbcTemplate jdbcTemplate, ApplicationEnvironment targetEnvironment) {
        this.jdbcTemplate = jdbcTemplate;
        this.targetEnvironment = targetEnvironment;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    public ApplicationEnvironment getTargetEnvironment() {
        return targetEnvironment;
    }

    /** Convenience logging helper so every sanitizer reports consistently. */
    public void logRows(String action, int rows) {
        // The row count is the update count reported for the statement.
        logger.info("[sanitize] {} ({} rows)", action, rows);
    }
}
