package be.tallenex.vaadincommon.app.components;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.BrowserlessAppTestBase;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.services.address.AddressAutocompleteService;
import be.tallenex.vaadincommon.core.services.address.AddressDetails;
import be.tallenex.vaadincommon.core.services.address.AddressSuggestion;
import be.tallenex.vaadincommon.core.services.address.Country;
import be.tallenex.vaadincommon.core.ui.components.address.AddressAutocompleteField;
import be.tallenex.vaadincommon.core.ui.components.address.AddressFieldsComponentWithAutocomplete;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Address fields with autocomplete — a picked suggestion fills the fields; the search follows
 * the chosen country and starts at three characters; without a provider (the program's default) the
 * fields are filled in by hand.
 */
class AddressFieldsWithAutocompleteTest extends BrowserlessAppTestBase {

    /** A provider that knows one address and remembers the countries it was asked about. */
    static class OneAddressProvider implements AddressAutocompleteService {
        final List<String> searchedCountries = new CopyOnWriteArrayList<>();

        public CompletableFuture<List<AddressSuggestion>> searchAddresses(String query, String countryCode) {
            searchedCountries.add(String.valueOf(countryCode));
            return CompletableFuture.completedFuture(query.startsWith("Mei")
                    ? List.of(new AddressSuggestion("p1", "Meir 1, 2000 Antwerpen", "Meir 1", "2000 Antwerpen")) : List.of());
        }

        public CompletableFuture<AddressDetails> getAddressDetails(String placeId) {
            return CompletableFuture.completedFuture(AddressDetails.builder().addressLine1("Meir 1").zipcode("2000")
                    .city("Antwerpen").countryCode("BE").latitude(51.22).longitude(4.40).build());
        }

        public boolean isEnabled() { return true; }

        public String getProviderName() { return "one-address"; }
    }

    @Autowired
    AddressAutocompleteService programsProvider;

    final OneAddressProvider provider = new OneAddressProvider();

    @Override
    protected Set<Role> roles() {
        return Set.of();
    }

    @Test
    void aPickedSuggestionFillsTheFieldsUntilOneIsChangedByHand() {
        AddressFieldsComponentWithAutocomplete address = new AddressFieldsComponentWithAutocomplete(provider, true, true, true);
        UI.getCurrent().add(address);
        AddressAutocompleteField search = $(AddressAutocompleteField.class).from(address).single();

        test(search).setFilter("Meir");
        test(search).selectItem("Meir 1, 2000 Antwerpen");
        assertThat(address.getAddressLine1Field().getValue()).isEqualTo("Meir 1");
        assertThat(address.getAddressZipcodeField().getValue()).isEqualTo("2000");
        assertThat(address.getAddressCityField().getValue()).isEqualTo("Antwerpen");
        assertThat(address.getAddressCountryField().getValue().code()).isEqualTo("BE");
        assertThat(address.getSelectedLatitude()).isEqualTo(51.22);

        test(address.getAddressCityField()).setValue("Berchem");
        assertThat(address.getSelectedLatitude()).isNull();
        assertThat(address.getSelectedLongitude()).isNull();
    }

    @Test
    void theSearchStartsAtThreeCharactersInTheChosenCountryAndNeedsAProvider() {
        AddressFieldsComponentWithAutocomplete address = new AddressFieldsComponentWithAutocomplete(provider, true, true, true);
        UI.getCurrent().add(address);
        AddressAutocompleteField search = $(AddressAutocompleteField.class).from(address).single();

        // What the dropdown asks when "Me" is typed: below three characters, nothing, without a search.
        @SuppressWarnings("unchecked")
        DataProvider<AddressSuggestion, String> suggestions = (DataProvider<AddressSuggestion, String>) search.getDataProvider();
        assertThat(suggestions.size(new Query<>(0, 50, null, null, "Me"))).isZero();
        assertThat(provider.searchedCountries).isEmpty();

        address.setDefaultCountry(new Country("NL", null));
        test(search).setFilter("Meir");
        assertThat(test(search).getSuggestions()).containsExactly("Meir 1, 2000 Antwerpen");
        assertThat(provider.searchedCountries).containsOnly("NL");

        AddressFieldsComponentWithAutocomplete manual = new AddressFieldsComponentWithAutocomplete(programsProvider, true, true, true);
        UI.getCurrent().add(manual);
        assertThat($(AddressAutocompleteField.class).from(manual).exists()).as("a visible search field").isFalse();
        assertThat(manual.getAddressLine1Field().isVisible()).isTrue();
    }
}
