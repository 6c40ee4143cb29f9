/*
 * Runs the UUID start-up runner by hand on two accounts, one whose uuid column was cleared with
 * SQL and one that keeps the UUID it got on save. It then checks that the runner filled only the
 * missing one. The runner is switched on for the call through its "enabled" field and switched off
 * again afterwards, so other tests in the shared context see it disabled.
 */
package be.tallenex.vaadincommon.app;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.services.UuidUpdateService;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * With uuid-update.enabled the start-up runner UuidUpdateService gives every row of
 * the entities in uuid-update.data-package (the program's setting) that lacks one a UUID, and keeps
 * the ones that have one.
 */
class UuidBackfillTest extends AppTestBase {

    @Autowired
    UuidUpdateService uuidUpdateService;
    @Autowired
    AccountRepository accountRepository;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void theRunnerFillsMissingUuidsAndKeepsExistingOnes() {
        Account without = new Account();
        without.setName("no-uuid-" + UUID.randomUUID());
        without = accountRepository.save(without);
        Account with = new Account();
        with.setName("uuid-" + UUID.randomUUID());
        with = accountRepository.save(with);
        // Clears the UUID with plain SQL so the entity layer cannot fill it back in, which creates
        // the row the runner must repair.
        jdbc.update("UPDATE account SET uuid = NULL WHERE id = ?", without.getId());

        // Unwraps the Spring proxy, so the field is set on the bean instance that run() executes
        // rather than on the proxy.
        UuidUpdateService target = AopTestUtils.getTargetObject(uuidUpdateService);
        ReflectionTestUtils.setField(target, "enabled", true);
        try {
            uuidUpdateService.run(new DefaultApplicationArguments());
        } finally {
            // Reset in finally, so a failing run still leaves the shared bean disabled.
            ReflectionTestUtils.setField(target, "enabled", false);
        }

        // 36 characters of lowercase hex digits and hyphens is the string form of a UUID.
        assertThat(jdbc.queryForObject("SELECT uuid FROM account WHERE id = ?", String.class, without.getId()))
                .matches("[0-9a-f-]{36}");
        // The existing UUID must be left unchanged.
        assertThat(jdbc.queryForObject("SELECT uuid FROM account WHERE id = ?", String.class, with.getId()))
                .isEqualTo(with.getUuid());
    }
}
