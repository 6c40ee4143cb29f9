package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.data.PendingRegistrationRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Removes registrations that were requested but never activated.
 * <p>
 * A registration is removed once it is older than the configured activation
 * token expiry.
 */
@Component
public class PendingRegistrationCleanup {
    private static final Logger logger = LoggerFactory.getLogger(PendingRegistrationCleanup.class);

    /**
     * Retention period used when the activation window itself has been set to
     * "no expiry", so unactivated registrations still do not stay indefinitely.
     */
    private static final Duration WITHOUT_EXPIRY = Duration.ofDays(30);

    private final PendingRegistrationRepository repository;
    private final CommonApplicationProperties properties;
    private final Clock clock;

    @Autowired
    public PendingRegistrationCleanup(PendingRegistrationRepository repository,
                                      CommonApplicationProperties properties) {
        // The scheduled bean uses the UTC system clock. The package-private constructor accepts
        // any clock so the cutoff can be computed at a fixed instant.
        this(repository, properties, Clock.systemUTC());
    }

    PendingRegistrationCleanup(PendingRegistrationRepository repository,
                               CommonApplicationProperties properties,
                               Clock clock) {
        this.repository = repository;
        this.properties = properties;
        this.clock = clock;
    }

    /**
     * Runs every night at 03:30.
     */
    @Scheduled(cron = "0 30 3 * * ?")
    public void removeExpired() {
        int expiryHours = properties.getActivationTokenExpiryHours();
        // An expiry of zero or less means no expiry, so the 30-day fallback applies. With 48 hours
        // and a run at 03:30, registrations requested before 03:30 two days earlier are removed.
        Duration keep = expiryHours > 0 ? Duration.ofHours(expiryHours) : WITHOUT_EXPIRY;
        Instant cutoff = clock.instant().minus(keep);

        // Deletion happens in one call, and nothing is logged when no rows match.
        int removed = repository.deleteRequestedBefore(cutoff);
        if (removed > 0) {
            logger.info("Removed {} unactivated registrations requested before {}", removed, cutoff);
        }
    }
}
