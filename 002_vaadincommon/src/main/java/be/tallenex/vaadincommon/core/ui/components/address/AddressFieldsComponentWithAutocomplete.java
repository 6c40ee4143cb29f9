package be.tallenex.vaadincommon.core.ui.components.address;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.address.AddressAutocompleteService;
import be.tallenex.vaadincommon.core.services.address.AddressDetails;
import be.tallenex.vaadincommon.core.services.address.Country;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The address fields of {@link AddressFieldsComponent} under a search field that suggests
 * addresses through an {@link AddressAutocompleteService}. Picking a suggestion fills in the fields
 * and keeps the suggestion's coordinates until a field is changed by hand. The country is chosen
 * from the ISO country list instead of typed.
 *
 * <p>When the service is not enabled the search field is left out and the fields are filled in by
 * hand.
 */
public class AddressFieldsComponentWithAutocomplete extends VerticalLayout {

    private final AddressAutocompleteField searchField;
    private final AddressFieldsComponent fields;
    private final ComboBox<Country> addressCountryField;
    private Country defaultCountry;
    private Double selectedLatitude;
    private Double selectedLongitude;

    /**
     * @param autocompleteService the service that suggests addresses
     * @param line1Required       whether address line 1 (and the zipcode) is required
     * @param cityRequired        whether the city is required
     * @param countryRequired     whether the country is required
     */
    public AddressFieldsComponentWithAutocomplete(AddressAutocompleteService autocompleteService,
                                                  boolean line1Required,
                                                  boolean cityRequired,
                                                  boolean countryRequired) {
        setPadding(false);
        setSpacing(false);

        searchField = new AddressAutocompleteField(autocompleteService,
                Translations.translate("address-autocomplete.search"));
        searchField.setWidthFull();
        searchField.setVisible(searchField.isAutocompleteEnabled());
        searchField.addAddressSelectedListener(event -> fillFrom(event.getAddressDetails()));

        fields = new AddressFieldsComponent(line1Required, cityRequired);
        // The country is chosen from a list here, so the typed country of the plain fields is
        // replaced by a combo box in the same place of the form.
        fields.getAddressCountryField().setVisible(false);
        addressCountryField = new ComboBox<>(Translations.translate("delivery.field.address.country"));
        addressCountryField.setItems(countries());
        addressCountryField.setItemLabelGenerator(Country::name);
        addressCountryField.setRequiredIndicatorVisible(countryRequired);
        addressCountryField.setClearButtonVisible(true);
        addressCountryField.setWidthFull();
        // Suggestions are looked for in the chosen country.
        addressCountryField.addValueChangeListener(event ->
                searchField.setCountryCode(event.getValue() != null ? event.getValue().code() : null));
        fields.add(addressCountryField);

        // Coordinates belong to the picked suggestion; a change by hand makes them unknown.
        List.<HasValue<?, ?>>of(fields.getAddressLine1Field(), fields.getAddressZipcodeField(),
                        fields.getAddressCityField(), addressCountryField)
                .forEach(field -> field.addValueChangeListener(event -> {
                    if (event.isFromClient()) {
                        setSelectedCoordinates(null, null);
                    }
                }));

        add(searchField, fields);
    }

    /**
     * Sets the country field, and the country new addresses start with after {@link #reset()}. The
     * country is matched on its code against the country list.
     */
    public void setDefaultCountry(Country country) {
        this.defaultCountry = country;
        if (country != null) {
            addressCountryField.setValue(findCountry(country.code(), country.name()).orElse(country));
        }
    }

    public void clearSearchField() {
        searchField.clear();
    }

    public TextField getAddressLine1Field() {
        return fields.getAddressLine1Field();
    }

    public TextField getAddressLine2Field() {
        return fields.getAddressLine2Field();
    }

    public TextField getAddressLine3Field() {
        return fields.getAddressLine3Field();
    }

    public TextField getAddressLine4Field() {
        return fields.getAddressLine4Field();
    }

    public TextField getAddressZipcodeField() {
        return fields.getAddressZipcodeField();
    }

    public TextField getAddressCityField() {
        return fields.getAddressCityField();
    }

    public TextField getAddressProvinceField() {
        return fields.getAddressProvinceField();
    }

    public ComboBox<Country> getAddressCountryField() {
        return addressCountryField;
    }

    public void setSelectedCoordinates(Double latitude, Double longitude) {
        this.selectedLatitude = latitude;
        this.selectedLongitude = longitude;
    }

    public Double getSelectedLatitude() {
        return selectedLatitude;
    }

    public Double getSelectedLongitude() {
        return selectedLongitude;
    }

    /**
     * Takes away the error marks of the fields, e.g. after values were loaded into them.
     */
    public void resetValidationState() {
        fields.getAddressLine1Field().setInvalid(false);
        fields.getAddressZipcodeField().setInvalid(false);
        fields.getAddressCityField().setInvalid(false);
        addressCountryField.setInvalid(false);
    }

    /**
     * Shows the optional address lines that hold a value.
     */
    public void showPopulatedFields() {
        fields.showPopulatedFields();
    }

    /**
     * Empties the search and every field, forgets the coordinates and puts the default country back.
     */
    public void reset() {
        searchField.clear();
        fields.reset();
        addressCountryField.clear();
        setSelectedCoordinates(null, null);
        setDefaultCountry(defaultCountry);
        resetValidationState();
    }

    public void setReadOnly(boolean readOnly) {
        searchField.setVisible(!readOnly && searchField.isAutocompleteEnabled());
        fields.getAddressLine1Field().setReadOnly(readOnly);
        fields.getAddressLine2Field().setReadOnly(readOnly);
        fields.getAddressLine3Field().setReadOnly(readOnly);
        fields.getAddressLine4Field().setReadOnly(readOnly);
        fields.getAddressZipcodeField().setReadOnly(readOnly);
        fields.getAddressCityField().setReadOnly(readOnly);
        fields.getAddressProvinceField().setReadOnly(readOnly);
        addressCountryField.setReadOnly(readOnly);
    }

    /**
     * Fills the fields from a picked suggestion. Without a street of its own, the suggestion's full
     * text becomes address line 1. Parts the suggestion lacks are emptied, so nothing of an earlier
     * address stays behind.
     */
    private void fillFrom(AddressDetails details) {
        if (details == null) {
            return;
        }
        String line1 = details.getAddressLine1() != null ? details.getAddressLine1() : details.getFormattedAddress();
        fields.getAddressLine1Field().setValue(orEmpty(line1));
        fields.getAddressLine2Field().clear();
        fields.getAddressLine3Field().clear();
        fields.getAddressLine4Field().clear();
        fields.getAddressZipcodeField().setValue(orEmpty(details.getZipcode()));
        fields.getAddressCityField().setValue(orEmpty(details.getCity()));
        fields.getAddressProvinceField().setValue(orEmpty(details.getProvince()));
        findCountry(details.getCountryCode(), details.getCountry()).ifPresent(addressCountryField::setValue);
        setSelectedCoordinates(details.getLatitude(), details.getLongitude());
        resetValidationState();
        showPopulatedFields();
    }

    /**
     * The country of the list with the given code, or else with the given name, ignoring case.
     */
    private Optional<Country> findCountry(String code, String name) {
        List<Country> countries = addressCountryField.getListDataView().getItems().toList();
        return countries.stream()
                .filter(country -> code != null && country.code().equalsIgnoreCase(code))
                .findFirst()
                .or(() -> countries.stream()
                        .filter(country -> name != null && country.name().equalsIgnoreCase(name))
                        .findFirst());
    }

    /**
     * Every ISO 3166 country with its name in the component's locale, sorted by name.
     */
    private List<Country> countries() {
        Locale locale = getLocale();
        return Arrays.stream(Locale.getISOCountries())
                .map(code -> new Country(code, Locale.of("", code).getDisplayCountry(locale)))
                .sorted(Comparator.comparing(Country::name))
                .toList();
    }

    private static String orEmpty(String text) {
        return text != null ? text : "";
    }
}
