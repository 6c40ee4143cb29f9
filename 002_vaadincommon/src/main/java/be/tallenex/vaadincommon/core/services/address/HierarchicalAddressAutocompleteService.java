package be.tallenex.vaadincommon.core.services.address;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Address autocomplete that searches step by step: country, then city within the country, then
 * street within the city, then street number within the street.
 */
public interface HierarchicalAddressAutocompleteService extends AddressAutocompleteService {

  /**
   * Search for countries.
   *
   * @param query The search query
   * @return Country suggestions
   */
  CompletableFuture<List<AddressSuggestion>> searchCountries(String query);

  /**
   * Search for cities within a country.
   *
   * @param query The search query
   * @param countryCode The selected country code (may be null)
   * @return City suggestions
   */
  CompletableFuture<List<AddressSuggestion>> searchCities(String query, String countryCode);

  /**
   * Search for streets within a city.
   *
   * @param query The search query
   * @param countryCode The selected country code (may be null)
   * @param city The selected city (may be null)
   * @return Street suggestions
   */
  CompletableFuture<List<AddressSuggestion>> searchStreets(String query, String countryCode, String city);

  /**
   * Search for street numbers within a street.
   *
   * @param query The search query
   * @param countryCode The selected country code (may be null)
   * @param city The selected city (may be null)
   * @param street The selected street (may be null)
   * @return Street number suggestions
   */
  CompletableFuture<List<AddressSuggestion>> searchStreetNumbers(String query, String countryCode, String city, String street);

  /**
   * Check if the country, city and street searches are supported.
   *
   * @return true if hierarchical autocomplete is supported
   */
  boolean supportsHierarchicalAutocomplete();

  /**
   * Check if the street number search is supported.
   *
   * @return true if street number autocomplete is supported
   */
  boolean supportsStreetNumberAutocomplete();
}
