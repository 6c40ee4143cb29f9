/*
 * Asks the Google Distance Matrix web service for the distance and travel time between one origin
 * and one destination, and turns the JSON reply into a DistanceResult. The origin and destination
 * are given either as address text or as latitude/longitude pairs. Both calculateDistance
 * overloads build a GET URL from the configured endpoint and API key, run the call on the common
 * ForkJoin pool through supplyAsync, and hand the body to parseDistanceResponse. Every failure
 * completes the future with null rather than exceptionally, so callers must null-check the result.
 */
package be.tallenex.vaadincommon.core.services.address;

import java.net.URI;
import java.net.URLEncoder;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/** Google Distance Matrix API implementation for distance calculation. */
@Service
@ConditionalOnProperty(name = "address.distance.provider", havingValue = "google", matchIfMissing = true)
@Slf4j
public class GoogleDistanceService implements DistanceService {

  private static final String DISTANCE_MATRIX_URL =
    "https://maps.googleapis.com/maps/api/distancematrix/json";

  /**
   * Endpoint can be overridden by property and falls back to the public constant; as a field
   * injection it is filled after the constructor runs, which is fine because the constructor never
   * reads it.
   */
  @Value("${address.distance.google.url:" + DISTANCE_MATRIX_URL + "}")
  private String distanceMatrixUrl;

  private final String apiKey;
  private final RestTemplate restTemplate;
  private final ObjectMapper objectMapper;

  /**
   * A blank default keeps startup working without a key; the service then only warns here and
   * reports itself disabled through isEnabled.
   */
  public GoogleDistanceService(
    @Value("${address.autocomplete.google.api-key:}") String apiKey
  ) {
    this.apiKey = apiKey;
    this.restTemplate = new RestTemplate();
    this.objectMapper = new ObjectMapper();

    if (apiKey == null || apiKey.trim().isEmpty()) {
      log.warn(
        "Google API key is not configured. Distance calculation will not work."
      );
    } else {
      log.info("Google Distance Matrix service initialized");
    }
  }

  @Override
  public CompletableFuture<DistanceResult> calculateDistance(
    String originAddress,
    String destinationAddress
  ) {
    // The enabled check runs inside the async task, so a disabled service still returns a future,
    // one that completes with null.
    return CompletableFuture.supplyAsync(() -> {
      if (!isEnabled()) {
        log.warn("Distance service is not enabled");
        return null;
      }

      try {
        // Both addresses are URL-encoded so spaces, commas or ampersands in them cannot split the
        // query string; the key is inserted as is.
        String url = String.format(
          "%s?origins=%s&destinations=%s&key=%s",
          distanceMatrixUrl,
          encodeValue(originAddress),
          encodeValue(destinationAddress),
          apiKey
        );

        log.debug(
          "Calculating distance from '{}' to '{}'",
          originAddress,
          destinationAddress
        );

        // URI.create passes the already-encoded URL through unchanged, whereas a plain String URL
        // would be treated by RestTemplate as a template and encoded again.
        ResponseEntity<String> response = restTemplate.exchange(
          URI.create(url),
          HttpMethod.GET,
          null,
          String.class
        );

        return parseDistanceResponse(
          response.getBody(),
          originAddress,
          destinationAddress
        );
      } catch (Exception e) {
        log.error("Error calculating distance between addresses", e);
        return null;
      }
    });
  }

  @Override
  public CompletableFuture<DistanceResult> calculateDistance(
    double originLat,
    double originLng,
    double destLat,
    double destLng
  ) {
    return CompletableFuture.supplyAsync(() -> {
      if (!isEnabled()) {
        log.warn("Distance service is not enabled");
        return null;
      }

      try {
        // Coordinates use Double.toString, so latitude 50.85 and longitude 4.35 become
        // "50.85,4.35", the lat,lng form the API accepts as a location.
        String originCoords = originLat + "," + originLng;
        String destCoords = destLat + "," + destLng;

        String url = String.format(
          "%s?origins=%s&destinations=%s&key=%s",
          distanceMatrixUrl,
          originCoords,
          destCoords,
          apiKey
        );

        log.debug(
          "Calculating distance from coordinates ({}, {}) to ({}, {})",
          originLat,
          originLng,
          destLat,
          destLng
        );

        ResponseEntity<String> response = restTemplate.exchange(
          url,
          HttpMethod.GET,
          null,
          String.class
        );

        // The coordinate strings stand in as origin and destination text in the result, since no
        // address is known here.
        return parseDistanceResponse(
          response.getBody(),
          originCoords,
          destCoords
        );
      } catch (Exception e) {
        log.error("Error calculating distance between coordinates", e);
        return null;
      }
    });
  }

  @Override
  public boolean isEnabled() {
    return apiKey != null && !apiKey.trim().isEmpty();
  }

  @Override
  public String getProviderName() {
    return "google";
  }

  /**
   * Reads only rows[0].elements[0], which is the single pair for one origin and one destination.
   * The top-level status and the element status must both be "OK"; any other value, or an empty
   * rows or elements array, logs and returns null.
   */
  private DistanceResult parseDistanceResponse(
    String jsonResponse,
    String origin,
    String destination
  ) {
    try {
      JsonNode root = objectMapper.readTree(jsonResponse);

      String status = root.has("status") ? root.get("status").asText() : "";

      if (!"OK".equals(status)) {
        log.error("Distance Matrix API returned status: {}", status);
        if (root.has("error_message")) {
          log.error(
            "Error message: {}",
            root.get("error_message").asText()
          );
        }
        return null;
      }

      JsonNode rows = root.get("rows");
      if (rows == null || !rows.isArray() || rows.size() == 0) {
        log.error("No rows in Distance Matrix response");
        return null;
      }

      JsonNode elements = rows.get(0).get("elements");
      if (
        elements == null || !elements.isArray() || elements.size() == 0
      ) {
        log.error("No elements in Distance Matrix response");
        return null;
      }

      JsonNode element = elements.get(0);
      String elementStatus = element.has("status")
        ? element.get("status").asText()
        : "";

      if (!"OK".equals(elementStatus)) {
        log.error("Distance element status: {}", elementStatus);
        return null;
      }

      JsonNode distance = element.get("distance");
      if (distance == null) {
        log.error("No distance in response");
        return null;
      }

      // A missing value or text field defaults to 0 or an empty string instead of failing, so a
      // result can carry zero distance.
      long distanceMeters = distance.has("value")
        ? distance.get("value").asLong()
        : 0;
      String distanceText = distance.has("text")
        ? distance.get("text").asText()
        : "";

      JsonNode duration = element.get("duration");
      long durationSeconds = 0;
      String durationText = "";

      // Duration is optional here, so its absence still yields a result with 0 seconds and empty
      // text.
      if (duration != null) {
        durationSeconds = duration.has("value")
          ? duration.get("value").asLong()
          : 0;
        durationText = duration.has("text")
          ? duration.get("text").asText()
          : "";
      }

      // Derived units come from the metre value, e.g. 12345 m gives 12.345 km and 12345 / 1609.344
      // ≈ 7.671 miles.
      double distanceKm = distanceMeters / 1000.0;
      double distanceMiles = distanceMeters / 1609.344;

      DistanceResult result = DistanceResult
        .builder()
        .distanceMeters(distanceMeters)
        .distanceKilometers(distanceKm)
        .distanceMiles(distanceMiles)
        .distanceText(distanceText)
        .durationSeconds(durationSeconds)
        .durationText(durationText)
        .originAddress(origin)
        .destinationAddress(destination)
        .build();

      log.debug(
        "Distance calculated: {} ({} meters)",
        distanceText,
        distanceMeters
      );

      return result;
    } catch (Exception e) {
      log.error("Error parsing Distance Matrix response", e);
      return null;
    }
  }

  /**
   * Encodes with UTF-8 in form style, so a space becomes "+". If encoding throws, the raw value is
   * used so the request is still attempted.
   */
  private String encodeValue(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (Exception e) {
      log.error("Error encoding value: {}", value, e);
      return value;
    }
  }
}
