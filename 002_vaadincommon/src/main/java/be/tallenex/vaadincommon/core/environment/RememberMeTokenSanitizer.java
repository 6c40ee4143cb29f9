package be.tallenex.vaadincommon.core.environment;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Deletes all remember-me tokens from the {@code persistent_logins} table. If the table does not exist, this pass is skipped.
 */
@Component
public class RememberMeTokenSanitizer implements ProductionDataSanitizer {

    private static final Logger logger = LoggerFactory.getLogger(RememberMeTokenSanitizer.class);

    @Override
    public void sanitize(SanitizationContext ctx) {
        // Existence is checked first because a failing delete would roll back the whole
        // sanitization transaction.
        Boolean exists = ctx.getJdbcTemplate().execute((Connection con) -> {
            DatabaseMetaData metaData = con.getMetaData();
            // Check both lower- and upper-case table names (different DBMS fold identifiers differently).
            for (String tableName : new String[]{"persistent_logins", "PERSISTENT_LOGINS"}) {
                // Only the connection's current catalog and schema are searched. In getTables, '_'
                // in a table name is a single-character wildcard.
                try (ResultSet rs = metaData.getTables(con.getCatalog(), con.getSchema(), tableName, new String[]{"TABLE"})) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
            return false;
        });

        // execute may return null, so only an explicit TRUE counts as existing.
        if (!Boolean.TRUE.equals(exists)) {
            logger.warn("Table persistent_logins does not exist; skipping remember-me token cleanup");
            return;
        }

        int rows = ctx.getJdbcTemplate().update("delete from persistent_logins");
        ctx.logRows("cleared remember-me tokens (persistent_logins)", rows);
    }

    @Override
    public int getOrder() {
        // Runs after credentials (10) and before configuration values (30).
        return 20;
    }
}
