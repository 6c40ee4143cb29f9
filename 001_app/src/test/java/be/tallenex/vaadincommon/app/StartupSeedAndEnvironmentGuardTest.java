/*
 * Covers two start-up effects on the shared test database: the init runners seed an active
 * subscription configuration with five named licence durations, and EnvironmentGuard rewrites the
 * environment stamp. It also covers what the guard does to data it treats as coming from
 * production. The guard test edits the stamp row directly through ConfigurationRepository, then
 * calls EnvironmentGuard.run() itself to watch each case.
 */
package be.tallenex.vaadincommon.app;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.Configuration;
import be.tallenex.vaadincommon.core.data.ConfigurationRepository;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.environment.EnvironmentGuard;
import be.tallenex.vaadincommon.core.services.LicenseDurationService;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.services.UserService;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * At the program's start the init runners seed the subscription configuration with
 * the licence durations, and EnvironmentGuard stamps and sanitises a non-production database.
 */
class StartupSeedAndEnvironmentGuardTest extends AppTestBase {

    @Autowired
    SubscriptionConfigurationService subscriptionConfigurationService;
    @Autowired
    LicenseDurationService licenseDurationService;
    @Autowired
    EnvironmentGuard environmentGuard;
    @Autowired
    ConfigurationRepository configurationRepository;
    @Autowired
    UserService userService;

    @Test
    void startSeedsAnActiveSubscriptionConfigurationHoldingTheDefaultDurations() {
        assertThat(subscriptionConfigurationService.hasActiveConfiguration()).isTrue();
        // The filter ignores any other durations in the shared database and requires each of the
        // five defaults to be present and linked to a subscription configuration.
        assertThat(licenseDurationService.getAllDurations())
                .filteredOn(d -> List.of("Monthly", "Quarterly", "Half-yearly", "Annual", "Biennial").contains(d.getName()))
                .hasSize(5).allSatisfy(d -> assertThat(d.getSubscriptionConfiguration()).isNotNull());
    }

    /**
     * Overwrites the first stamp row; getFirst() throws if no row exists, so this relies on the
     * guard having stamped the database at start-up.
     */
    private void stamp(String environment) {
        Configuration stamp = configurationRepository.findAllByName(EnvironmentGuard.STAMP_CONFIG_NAME).getFirst();
        stamp.setValue(environment);
        configurationRepository.save(stamp);
    }

    private String stamp() {
        return configurationRepository.findAllByName(EnvironmentGuard.STAMP_CONFIG_NAME).getFirst().getValue();
    }

    @Test
    void guardSanitisesADatabaseStampedProductionOnlyRestampsAnotherOneAndLeavesItsOwnAlone() {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        // A known "{noop}" password and a reset token make sanitising visible: both are expected
        // to change when the guard sanitises.
        User user = userService.createUser("guard-" + suffix + "@example.com", "{noop}known");
        user.setForgotPasswordToken("token-" + suffix);
        user = userService.saveUser(user);
        Configuration secret = new Configuration();
        // This test expects the guard to clear the value of this application-scoped setting when
        // it sanitises.
        secret.setName("t-admin api-key " + suffix);
        secret.setScope("APPLICATION");
        secret.setDataType("STRING");
        secret.setValue("s3cret");
        secret = configurationRepository.save(secret);

        // A different non-production stamp is only rewritten to the running environment, LOCAL;
        // the password shows that no sanitising took place.
        stamp("DEVELOPMENT");
        environmentGuard.run();
        assertThat(stamp()).isEqualTo("LOCAL");
        assertThat(userService.getById(user.getId()).orElseThrow().getHashedPassword()).isEqualTo("{noop}known");

        // A production stamp triggers sanitising as well as restamping.
        stamp("PRODUCTION");
        environmentGuard.run();
        assertThat(stamp()).isEqualTo("LOCAL");
        User sanitised = userService.getById(user.getId()).orElseThrow();
        assertThat(sanitised.getHashedPassword()).isNotEqualTo("{noop}known");
        assertThat(sanitised.getForgotPasswordToken()).isNull();
        assertThat(configurationRepository.findById(secret.getId()).orElseThrow().getValue()).isNull();

        // The database is now stamped LOCAL, the running environment, so a third run finds its own
        // stamp and leaves the restored password alone.
        User again = userService.getById(user.getId()).orElseThrow();
        again.setHashedPassword("{noop}known");
        userService.saveUser(again);
        environmentGuard.run();
        assertThat(userService.getById(user.getId()).orElseThrow().getHashedPassword()).isEqualTo("{noop}known");
    }
}
