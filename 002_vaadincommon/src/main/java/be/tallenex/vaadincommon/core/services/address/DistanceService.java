package be.tallenex.vaadincommon.core.services.address;

import java.util.concurrent.CompletableFuture;

/** Interface for distance calculation services. */
public interface DistanceService {

  /**
   * Calculate distance between two addresses.
   *
   * @param originAddress The origin address
   * @param destinationAddress The destination address
   * @return Distance result or null if calculation failed
   */
  CompletableFuture<DistanceResult> calculateDistance(
      String originAddress, String destinationAddress);

  /**
   * Calculate distance between two coordinates.
   *
   * @param originLat Origin latitude
   * @param originLng Origin longitude
   * @param destLat Destination latitude
   * @param destLng Destination longitude
   * @return Distance result or null if calculation failed
   */
  CompletableFuture<DistanceResult> calculateDistance(
      double originLat, double originLng, double destLat, double destLng);

  /**
   * Check if this service is enabled and properly configured.
   *
   * @return true if the service is enabled
   */
  boolean isEnabled();

  /**
   * Get the name of this service provider.
   *
   * @return Provider name (e.g., "google")
   */
  String getProviderName();
}
