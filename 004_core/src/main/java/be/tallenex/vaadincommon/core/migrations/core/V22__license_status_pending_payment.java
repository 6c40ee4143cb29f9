package be.tallenex.vaadincommon.core.migrations.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Widens {@code license.status} to accept the {@code PENDING_PAYMENT} value.
 * The following column shapes are handled:
 * <ul>
 *   <li>An {@code ENUM} column: the type is re-declared to include every value.</li>
 *   <li>A column guarded by a CHECK constraint mentioning {@code status}: each such check is dropped and a
 *       single check listing every value is added.</li>
 *   <li>Any other column: nothing to do.</li>
 * </ul>
 * Operates on the column's live state. The statements are built by {@link #statementsFor} from a
 * column/check snapshot so the decision logic is unit-testable without a live database; {@link #migrate}
 * reads the live snapshot and executes the returned statements.
 */
public class V22__license_status_pending_payment extends BaseJavaMigration {

    private static final Logger logger = LoggerFactory.getLogger(V22__license_status_pending_payment.class);

    /**
     * This order becomes the ENUM declaration order.
     */
    static final List<String> STATUS_VALUES =
            List.of("TRIAL", "ACTIVE", "EXPIRING_SOON", "EXPIRED", "CANCELLED", "PENDING_PAYMENT");

    private static final Pattern STATUS_COLUMN = Pattern.compile("\\bstatus\\b", Pattern.CASE_INSENSITIVE);

    /** The live {@code license.status} column shape, read from {@code information_schema}. */
    record StatusColumn(String columnType, boolean nullable) {}

    /** A check constraint on {@code license}; {@code clause} may be null. */
    record CheckConstraint(String name, String clause) {}

    @Override
    public void migrate(Context context) throws SQLException {
        Connection connection = context.getConnection();
        List<String> statements = statementsFor(readStatusColumn(connection), readCheckConstraints(connection));
        try (Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                logger.info("V22: {}", sql);
                statement.execute(sql);
            }
        }
        // This is logged only after nothing was executed.
        if (statements.isEmpty()) {
            logger.info("V22: license.status needs no change");
        }
    }

    /**
     * Returns the ALTER statements bringing {@code license.status} in line with {@link #STATUS_VALUES},
     * or an empty list when no change is needed. Pure function of its inputs, so it is unit-testable
     * without a database.
     */
    static List<String> statementsFor(StatusColumn column, List<CheckConstraint> checks) {
        List<String> statements = new ArrayList<>();
        if (column == null) {
            return statements; // no status column — nothing to do
        }
        // Gives 'TRIAL', 'ACTIVE', … 'PENDING_PAYMENT', used for both the ENUM and the IN list.
        String values = STATUS_VALUES.stream().map(v -> "'" + v + "'").collect(Collectors.joining(", "));
        // MODIFY COLUMN restates the whole column, so the current nullability is carried over. A
        // column can get both the ENUM change and the check rewrite.
        if (column.columnType() != null && column.columnType().trim().toLowerCase().startsWith("enum(")) {
            statements.add("ALTER TABLE license MODIFY COLUMN status ENUM(" + values + ") "
                    + (column.nullable() ? "NULL" : "NOT NULL"));
        }
        // The word-boundary, case-insensitive match counts `STATUS` or status in a clause, but not
        // old_status, because _ is a word character. Checks with a null clause are skipped.
        List<CheckConstraint> statusChecks = checks.stream()
                .filter(c -> c.clause() != null && STATUS_COLUMN.matcher(c.clause()).find())
                .toList();
        // Every matching check is dropped before the combined check is added, so an older check
        // cannot keep rejecting PENDING_PAYMENT. When there are no status checks, no check is
        // added.
        if (!statusChecks.isEmpty()) {
            for (CheckConstraint c : statusChecks) {
                // Backticks inside the name are doubled so the quoted identifier stays intact,
                // e.g. a`b becomes `a``b`.
                statements.add("ALTER TABLE license DROP CHECK `" + c.name().replace("`", "``") + "`");
            }
            statements.add("ALTER TABLE license ADD CONSTRAINT license_status_check "
                    + "CHECK (status IN (" + values + "))");
        }
        return statements;
    }

    private static StatusColumn readStatusColumn(Connection connection) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT COLUMN_TYPE, IS_NULLABLE FROM information_schema.COLUMNS "
                        + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'license' AND COLUMN_NAME = 'status'");
             ResultSet rs = query.executeQuery()) {
            // No row means there is no status column in the current schema, so statementsFor
            // returns nothing.
            return rs.next() ? new StatusColumn(rs.getString(1), "YES".equalsIgnoreCase(rs.getString(2))) : null;
        }
    }

    private static List<CheckConstraint> readCheckConstraints(Connection connection) throws SQLException {
        List<CheckConstraint> checks = new ArrayList<>();
        // The table filter comes from TABLE_CONSTRAINTS, joined to CHECK_CONSTRAINTS by schema and
        // name to get the clause.
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT cc.CONSTRAINT_NAME, cc.CHECK_CLAUSE FROM information_schema.TABLE_CONSTRAINTS tc "
                        + "JOIN information_schema.CHECK_CONSTRAINTS cc "
                        + "ON cc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA "
                        + "AND cc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME "
                        + "WHERE tc.TABLE_SCHEMA = DATABASE() AND tc.TABLE_NAME = 'license' "
                        + "AND tc.CONSTRAINT_TYPE = 'CHECK'");
             ResultSet rs = query.executeQuery()) {
            while (rs.next()) {
                checks.add(new CheckConstraint(rs.getString(1), rs.getString(2)));
            }
        }
        return checks;
    }
}
