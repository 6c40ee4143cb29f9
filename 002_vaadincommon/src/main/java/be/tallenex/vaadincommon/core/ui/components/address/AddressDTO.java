package be.tallenex.vaadincommon.core.ui.components.address;

import be.tallenex.vaadincommon.core.services.address.Country;

import java.io.Serializable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Value;

/**
 * An address as entered in the address fields: up to four address lines, zipcode, city, province,
 * country and, when it was picked from a suggestion, its coordinates.
 */
@Value
@Builder
public class AddressDTO implements Serializable {

    String addressLine1;
    String addressLine2;
    String addressLine3;
    String addressLine4;
    String zipcode;
    String city;
    String province;
    Country country;
    Double latitude;
    Double longitude;

    /**
     * True when no address part is filled in; coordinates alone do not make an address.
     */
    public boolean isEmpty() {
        return parts().findAny().isEmpty();
    }

    /**
     * The filled-in parts on one line, separated by commas, with zipcode and city together, e.g.
     * "Main Street 1, 2000 Antwerp, Belgium".
     */
    public String toSingleLineString() {
        return parts().collect(Collectors.joining(", "));
    }

    private Stream<String> parts() {
        String zipcodeAndCity = Stream.of(zipcode, city)
                .filter(AddressDTO::isFilled)
                .map(String::trim)
                .collect(Collectors.joining(" "));
        return Stream.of(addressLine1, addressLine2, addressLine3, addressLine4, zipcodeAndCity, province,
                        country != null ? country.name() : null)
                .filter(AddressDTO::isFilled)
                .map(String::trim);
    }

    private static boolean isFilled(String text) {
        return text != null && !text.isBlank();
    }
}
