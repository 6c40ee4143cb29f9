/*
 * Runs EnvironmentGuard.decide once for each CSV row of runtime environment, database stamp and
 * expected decision; the literal null in a row becomes a Java null.
 */
package be.tallenex.vaadincommon.core.environment;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The environment guard's decision for each runtime environment and database stamp.
 */
class EnvironmentGuardDecisionTest {

    /**
     * A blank stamp under TESTING gives SANITIZE_AND_STAMP, as no stamp does under LOCAL;
     * PRODUCTION refuses to boot on a TESTING stamp or on one naming no environment, such as
     * unknown.
     */
    @ParameterizedTest
    @CsvSource(nullValues = "null", value = {
            "LOCAL, LOCAL, NONE",
            "PRODUCTION, PRODUCTION, NONE",
            "LOCAL, null, SANITIZE_AND_STAMP",
            "TESTING, '  ', SANITIZE_AND_STAMP",
            "PRODUCTION, null, STAMP_ONLY",
            "DEVELOPMENT, PRODUCTION, SANITIZE_AND_STAMP",
            "LOCAL, DEVELOPMENT, STAMP_ONLY",
            "PRODUCTION, TESTING, REFUSE_TO_BOOT",
            "PRODUCTION, unknown, REFUSE_TO_BOOT",
    })
    void decision(ApplicationEnvironment runtime, String stamp, EnvironmentGuard.Decision expected) {
        assertThat(EnvironmentGuard.decide(runtime, stamp)).isEqualTo(expected);
    }
}
