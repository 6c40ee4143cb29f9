/*
 * Browserless tests for the address components, driven through two providers: the local
 * OneAddressProvider, and whatever AddressAutocompleteService bean the application context
 * injects. Each test adds the component to the current UI, finds inner parts with $ queries and
 * works them through test(...) wrappers. Where the browser would send raw events, the test fires
 * them itself: a DOM event in typeAndLeave, or a direct call on the data provider. The provider's
 * searchedCountries list is the one piece of state the assertions read across calls, to see which
 * country each search used.
 */
package be.tallenex.vaadincommon.app.components;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.BrowserlessAppTestBase;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.address.AddressAutocompleteService;
import be.tallenex.vaadincommon.core.services.address.AddressDetails;
import be.tallenex.vaadincommon.core.services.address.AddressSuggestion;
import be.tallenex.vaadincommon.core.services.address.Country;
import be.tallenex.vaadincommon.core.ui.components.address.AddressAutocompleteField;
import be.tallenex.vaadincommon.core.ui.components.address.AddressDTO;
import be.tallenex.vaadincommon.core.ui.components.address.AddressFieldsComponentWithAutocomplete;
import be.tallenex.vaadincommon.core.ui.components.address.AddressSelectionField;
import be.tallenex.vaadincommon.core.ui.components.address.HierarchicalAddressFieldsComponent;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Address fields with autocomplete — a picked suggestion fills the fields; the search follows
 * the chosen country and starts at three characters; without a provider (the program's default) the
 * fields are filled in by hand: a typed address that is no suggestion is kept, and the optional lines
 * can be reached. A default country set later is where a new address starts.
 */
class AddressFieldsWithAutocompleteTest extends BrowserlessAppTestBase {

    /** A provider that knows one address and remembers the countries it was asked about. */
    static class OneAddressProvider implements AddressAutocompleteService {
        /**
         * Records the countryCode of every searchAddresses call, in call order. String.valueOf
         * turns a null code into the text "null", so a search made without a country still shows
         * up here.
         */
        final List<String> searchedCountries = new CopyOnWriteArrayList<>();

        /**
         * Returns the single Meir suggestion only when the query starts with "Mei": "Meir" gives
         * one item and "Kerkstraat 5" gives an empty list. The future is already completed, so no
         * asynchronous wait is involved.
         */
        public CompletableFuture<List<AddressSuggestion>> searchAddresses(String query, String countryCode) {
            searchedCountries.add(String.valueOf(countryCode));
            return CompletableFuture.completedFuture(query.startsWith("Mei")
                    ? List.of(new AddressSuggestion("p1", "Meir 1, 2000 Antwerpen", "Meir 1", "2000 Antwerpen")) : List.of());
        }

        /**
         * Ignores placeId and always answers with the same Antwerp details. Their latitude 51.22
         * is what the first test expects once a suggestion is picked.
         */
        public CompletableFuture<AddressDetails> getAddressDetails(String placeId) {
            return CompletableFuture.completedFuture(AddressDetails.builder().addressLine1("Meir 1").zipcode("2000")
                    .city("Antwerpen").countryCode("BE").latitude(51.22).longitude(4.40).build());
        }

        public boolean isEnabled() { return true; }

        public String getProviderName() { return "one-address"; }
    }

    /**
     * The application's own provider bean. The tests expect that with it the component shows no
     * search field, and that a typed address is still kept.
     */
    @Autowired
    AddressAutocompleteService programsProvider;

    /**
     * A new instance per test instance, so searchedCountries starts empty; the isEmpty assertion
     * in the second test depends on that.
     */
    final OneAddressProvider provider = new OneAddressProvider();

    @Override
    protected Set<Role> roles() {
        return Set.of();
    }

    @Test
    void aPickedSuggestionFillsTheFieldsUntilOneIsChangedByHand() {
        AddressFieldsComponentWithAutocomplete address = new AddressFieldsComponentWithAutocomplete(provider, true, true, true);
        UI.getCurrent().add(address);
        // single() fails when the component holds no search field or more than one, so this also
        // checks that exactly one is rendered.
        AddressAutocompleteField search = $(AddressAutocompleteField.class).from(address).single();

        // "Meir" passes the three-character threshold and starts with "Mei", so the provider
        // returns the one suggestion that the next line selects by its label.
        test(search).setFilter("Meir");
        test(search).selectItem("Meir 1, 2000 Antwerpen");
        assertThat(address.getAddressLine1Field().getValue()).isEqualTo("Meir 1");
        assertThat(address.getAddressZipcodeField().getValue()).isEqualTo("2000");
        assertThat(address.getAddressCityField().getValue()).isEqualTo("Antwerpen");
        assertThat(address.getAddressCountryField().getValue().code()).isEqualTo("BE");
        assertThat(address.getSelectedLatitude()).isEqualTo(51.22);

        // A manual edit of any filled field makes the picked coordinates stale; both latitude and
        // longitude are expected to be cleared, not just one.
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
        // Query(offset 0, limit 50, no sort, no in-memory sorter, filter "Me") is what the
        // dropdown asks for. The two-character filter must give size 0, and the empty
        // searchedCountries list proves the provider was never called.
        assertThat(suggestions.size(new Query<>(0, 50, null, null, "Me"))).isZero();
        assertThat(provider.searchedCountries).isEmpty();

        // The country is set after construction. Every later search must pass NL rather than the
        // BE the component might otherwise use, hence containsOnly.
        address.setDefaultCountry(new Country("NL", null));
        test(search).setFilter("Meir");
        assertThat(test(search).getSuggestions()).containsExactly("Meir 1, 2000 Antwerpen");
        assertThat(provider.searchedCountries).containsOnly("NL");

        AddressFieldsComponentWithAutocomplete manual = new AddressFieldsComponentWithAutocomplete(programsProvider, true, true, true);
        UI.getCurrent().add(manual);
        assertThat($(AddressAutocompleteField.class).from(manual).exists()).as("a visible search field").isFalse();
        assertThat(manual.getAddressLine1Field().isVisible()).isTrue();
    }

    /** Types text that is no suggestion and leaves the field: the browser reports it only when custom values are allowed. */
    private static void typeAndLeave(AddressAutocompleteField field, String text) {
        // When custom values are off, nothing is fired, just as in the browser; getValue then
        // stays null and the assertion in the caller fails. The typed text travels in the
        // "event.detail" key of the event data.
        if (field.isAllowCustomValue()) {
            field.getElement().getNode().getFeature(ElementListenerMap.class).fireEvent(new DomEvent(
                    field.getElement(), "custom-value-set", JacksonUtils.createObjectNode().put("event.detail", text)));
        }
    }

    @Test
    void anAddressIsEnteredByHandWhereNoSuggestionFits() {
        // The same typed address is tried against both providers, so manual entry must work
        // whether or not a search provider is active.
        for (AddressAutocompleteField field : List.of(new AddressAutocompleteField(provider, "Address"),
                new AddressAutocompleteField(programsProvider, "Address"))) {
            UI.getCurrent().add(field);
            typeAndLeave(field, "Kerkstraat 5, 9000 Gent");
            // The field's placeholder labels the assertion, so a failure tells which of the two
            // fields lost the text.
            assertThat(field.getValue()).as(field.getPlaceholder()).isNotNull();
            assertThat(field.getValue().getDescription()).isEqualTo("Kerkstraat 5, 9000 Gent");
        }

        HierarchicalAddressFieldsComponent plain = new HierarchicalAddressFieldsComponent(programsProvider);
        UI.getCurrent().add(plain);
        assertThat(test(plain.getAddressLine2Field()).isUsable()).as("address line 2").isTrue();
    }

    @Test
    void aDefaultCountrySetLaterIsWhereANewAddressStartsAndTheAddressSerializes() throws Exception {
        AddressSelectionField field = new AddressSelectionField(provider);
        UI.getCurrent().add(field);
        // The default country is set only after the field is attached; the dialog opened next must
        // still start on NL.
        field.setDefaultCountry(new Country("NL", null));
        test(field.getEditButton()).click();
        // The country box is found by its translated caption, so a change to that translation key
        // breaks the lookup.
        ComboBox<?> country = $(ComboBox.class).from(field.getDialog())
                .withCaption(Translations.translate("delivery.field.address.country")).single();
        assertThat(((Country) country.getValue()).code()).isEqualTo("NL");

        AddressDTO address = AddressDTO.builder().city("Utrecht").country((Country) country.getValue()).build();
        // writeObject throws NotSerializableException if the DTO or the Country it holds cannot be
        // serialized, which fails the test. The written bytes are discarded.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(address);
    }
}
