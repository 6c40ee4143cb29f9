package be.tallenex.vaadincommon.core.services.address;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Represents distance calculation result. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DistanceResult {

  /** Distance in meters */
  private double distanceMeters;

  /** Distance in kilometers */
  private double distanceKilometers;

  /** Distance in miles */
  private double distanceMiles;

  /** Human-readable distance text (e.g., "123.4 km") */
  private String distanceText;

  /** Duration in seconds */
  private long durationSeconds;

  /** Human-readable duration text (e.g., "2 hrs 15 mins") */
  private String durationText;

  /** Origin address */
  private String originAddress;

  /** Destination address */
  private String destinationAddress;
}
