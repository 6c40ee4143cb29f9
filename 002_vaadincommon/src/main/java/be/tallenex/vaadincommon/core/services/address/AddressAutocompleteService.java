package be.tallenex.vaadincommon.core.services.address;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for address autocomplete services.
 *
 * <p>This interface provides an abstraction for different autocomplete providers
 * such as Google Places API, Nominatim (OpenStreetMap), Mapbox, etc.
 */
public interface AddressAutocompleteService {

  /**
   * Search for address suggestions based on query string.
   *
   * @param query The search query
   * @param sessionToken Session token passed on to the provider
   * @return List of address suggestions
   */
  CompletableFuture<List<AddressSuggestion>> searchAddresses(String query, String sessionToken);

  /**
   * Get detailed address information from a place ID.
   *
   * @param placeId The place ID from a suggestion
   * @return Detailed address information
   */
  CompletableFuture<AddressDetails> getAddressDetails(String placeId);

  /**
   * Check if this service is enabled and properly configured.
   *
   * @return true if the service is enabled
   */
  boolean isEnabled();

  /**
   * Get the name of this service provider.
   *
   * @return Provider name (e.g., "google", "nominatim", "mapbox")
   */
  String getProviderName();
}
