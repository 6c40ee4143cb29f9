package be.tallenex.vaadincommon.core.services.address;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Represents an address autocomplete suggestion. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AddressSuggestion {

  /**
   * Identifier passed to AddressAutocompleteService.getAddressDetails to fetch the full address.
   */
  private String placeId;
  private String description; // Full formatted address
  private String mainText; // Street address
  private String secondaryText; // City, State, Country
}
