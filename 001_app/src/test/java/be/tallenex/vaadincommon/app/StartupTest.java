/*
 * Checks the database after start-up: core Flyway migrations 2 and 22 succeeded, the
 * license.status column's type lists PENDING_PAYMENT, and the account with id -1 exists.
 */
package be.tallenex.vaadincommon.app;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.AccountRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** The program starts, Hibernate builds the schema and FlywayConfiguration runs the core set. */
class StartupTest extends AppTestBase {

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    AccountRepository accountRepository;

    @Test
    void coreMigrationsRunAfterHibernateAndSeedTheSystemAccount() {
        // Reads the core migration history table directly; contains() permits other versions in
        // the list.
        assertThat(jdbc.queryForList("SELECT version FROM flyway_history_core WHERE success = 1", String.class))
                .contains("2", "22");
        assertThat(jdbc.queryForObject("SELECT COLUMN_TYPE FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'license' AND COLUMN_NAME = 'status'", String.class))
                .contains("PENDING_PAYMENT");
        // The account with id -1 is expected to be seeded by the migrations.
        assertThat(accountRepository.findById(-1L)).isPresent();
    }
}
