package be.tallenex.vaadincommon.core.services.address;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Detailed address information for a place, as returned by AddressAutocompleteService.getAddressDetails. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AddressDetails {

  private String formattedAddress; // Full formatted address
  private String addressLine1; // Street (and number)
  private String zipcode;
  private String city;
  private String province;
  private String country; // Country name
  private String countryCode; // ISO 3166-1 alpha-2 code, e.g. "BE"
  private Double latitude;
  private Double longitude;
}
