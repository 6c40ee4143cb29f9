/*
 * Stands in for distance calculation only when address.distance.provider is exactly "none".
 * Without matchIfMissing, leaving the property unset does not select this bean. Both
 * calculateDistance overloads log at debug level and complete with null.
 */
package be.tallenex.vaadincommon.core.services.address;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * No-Op implementation of DistanceService.
 * Used when distance calculation is disabled.
 */
@Service
@ConditionalOnProperty(name = "address.distance.provider", havingValue = "none")
public class NoOpDistanceService implements DistanceService {

    private static final Logger log = LoggerFactory.getLogger(NoOpDistanceService.class);

    public NoOpDistanceService() {
        // Logged at info once, when Spring builds the bean, so startup logs show that distance
        // calculation is off.
        log.info("No-op distance service initialized (distance calculation disabled)");
    }

    @Override
    public CompletableFuture<DistanceResult> calculateDistance(String originAddress, String destinationAddress) {
        log.debug("Distance calculation is disabled (no-op service)");
        // Callers must treat a null DistanceResult as "no distance available".
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<DistanceResult> calculateDistance(double originLat, double originLng, double destLat, double destLng) {
        log.debug("Distance calculation is disabled (no-op service)");
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getProviderName() {
        return "none";
    }
}
