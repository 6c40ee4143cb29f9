package be.tallenex.vaadincommon.core.ui.components.address;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.address.AddressAutocompleteService;
import be.tallenex.vaadincommon.core.services.address.AddressDetails;
import be.tallenex.vaadincommon.core.services.address.HierarchicalAddressAutocompleteService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component for hierarchical address fields with autocomplete support.
 * Provides autocompletion for street, city and country alongside plain text fields.
 * 
 * Features:
 * - Hierarchical autocomplete (Country → City → Street)
 * - "+" buttons to add optional fields (Line 2, Line 3, Line 4)
 * - Street number field (separate from street name)
 * - Without autocomplete, only the plain text fields are shown
 * - Country autocomplete with country code support
 * 
 * Optional address lines are hidden by default.
 * 
 */
public class HierarchicalAddressFieldsComponent extends FormLayout {
    
    private static final Logger log = LoggerFactory.getLogger(HierarchicalAddressFieldsComponent.class);
    
    // Components
    private AddressAutocompleteField countryField;
    private AddressAutocompleteField cityField;
    private AddressAutocompleteField streetField;
    private TextField streetNumberField;
    private HorizontalLayout streetLayout;
    private Button addLine2Button;
    
    @PropertyId("addressLine2")
    private TextField addressLine2Field;
    private HorizontalLayout addressLine2Layout;
    private Button addLine3Button;
    
    @PropertyId("addressLine3")
    private TextField addressLine3Field;
    private HorizontalLayout addressLine3Layout;
    private Button addLine4Button;
    
    @PropertyId("addressLine4")
    private TextField addressLine4Field;
    
    @PropertyId("addressZipcode")
    private TextField addressZipcodeField;
    
    @PropertyId("addressProvince")
    private TextField addressProvinceField;
    
    // Hierarchical autocomplete state
    private String selectedCountryCode;
    private String selectedCity;
    private String selectedStreet;
    
    /**
     * Null when the service passed in is not hierarchical. getAutocompleteProvider relies on that.
     */
    private final HierarchicalAddressAutocompleteService autocompleteService;
    private boolean autocompleteEnabled;
    
    /**
     * Constructor with default required fields (country and city required).
     * 
     * @param autocompleteService The autocomplete service (must support hierarchical if autocomplete enabled)
     */
    public HierarchicalAddressFieldsComponent(AddressAutocompleteService autocompleteService) {
        this(autocompleteService, true, true);
    }
    
    /**
     * Constructor with custom required fields configuration.
     * 
     * @param autocompleteService The autocomplete service
     * @param countryRequired Whether country field is required
     * @param cityRequired Whether city field is required
     */
    public HierarchicalAddressFieldsComponent(AddressAutocompleteService autocompleteService, 
                                             boolean countryRequired, boolean cityRequired) {
        // Check if service supports hierarchical autocomplete
        if (autocompleteService instanceof HierarchicalAddressAutocompleteService) {
            this.autocompleteService = (HierarchicalAddressAutocompleteService) autocompleteService;
            // Both conditions must hold. A hierarchical service that is disabled, or that lacks
            // hierarchical support, gives plain fields only.
            this.autocompleteEnabled = autocompleteService.isEnabled() && 
                                       this.autocompleteService.supportsHierarchicalAutocomplete();
        } else {
            this.autocompleteService = null;
            this.autocompleteEnabled = false;
            // Without autocomplete, no country, city or street field is created, and their getters
            // return null.
            log.warn("Provided service does not support hierarchical autocomplete. Component will use regular text fields.");
        }
        
        // The fields must exist before layoutFields adds them. The selection listeners registered
        // here only run after both calls have finished.
        initializeFields(countryRequired, cityRequired);
        layoutFields();
        
        if (autocompleteEnabled) {
            log.info("Hierarchical address autocomplete enabled with provider: {}", 
                autocompleteService.getProviderName());
        }
    }
    
    /**
     * Initializes all form fields with autocomplete support.
     */
    private void initializeFields(boolean countryRequired, boolean cityRequired) {
        
        // Country autocomplete field
        if (autocompleteEnabled) {
            countryField = new AddressAutocompleteField(
                autocompleteService,
                (query, countryCode) -> autocompleteService.searchCountries(query),
                Translations.translate("delivery.field.address.country")
            );
            countryField.setRequiredIndicatorVisible(countryRequired);
            countryField.setWidthFull();
            
            // When country is selected, update country code
            countryField.addAddressSelectedListener(event -> {
                AddressDetails details = event.getAddressDetails();
                if (details != null) {
                    // Only the country code is used for the dependent searches
                    if (details.getCountryCode() != null) {
                        selectedCountryCode = details.getCountryCode();
                    } else if (details.getCountry() != null) {
                        // Some providers may only return country name - log a warning
                        log.warn("Country selected but no country code available: {}", details.getCountry());
                        selectedCountryCode = null;
                    }
                    log.debug("Country selected: {} ({})", details.getCountry(), selectedCountryCode);
                    
                    // Clear dependent fields when country changes
                    if (cityField != null) {
                        cityField.clear();
                    }
                    if (streetField != null) {
                        streetField.clear();
                    }
                    // Forgetting the city and street keeps street searches from filtering by a
                    // city that belonged to the old country.
                    selectedCity = null;
                    selectedStreet = null;
                }
            });
        } else {
            countryField = null;
        }
        
        // City autocomplete field (depends on country)
        if (autocompleteEnabled) {
            cityField = new AddressAutocompleteField(
                autocompleteService,
                (query, countryCode) -> autocompleteService.searchCities(query, selectedCountryCode),
                Translations.translate("delivery.field.address.city")
            );
            cityField.setRequiredIndicatorVisible(cityRequired);
            cityField.setWidthFull();
            
            // When city is selected, update city
            cityField.addAddressSelectedListener(event -> {
                AddressDetails details = event.getAddressDetails();
                // A suggestion without a city leaves the remembered city and the street field
                // untouched.
                if (details != null && details.getCity() != null) {
                    selectedCity = details.getCity();
                    log.debug("City selected: {}", selectedCity);
                    
                    // Clear dependent field when city changes
                    if (streetField != null) {
                        streetField.clear();
                    }
                    selectedStreet = null;
                }
            });
        } else {
            cityField = null;
        }
        
        // Street autocomplete field (depends on country and city)
        // Street is always required
        if (autocompleteEnabled) {
            streetField = new AddressAutocompleteField(
                autocompleteService,
                (query, countryCode) -> autocompleteService.searchStreets(query, selectedCountryCode, selectedCity),
                Translations.translate("delivery.field.address.street")
            );
            // Marked as required regardless of the constructor flags.
            streetField.setRequiredIndicatorVisible(true);
            streetField.setWidthFull();
            
            // When street is selected, extract details
            streetField.addAddressSelectedListener(event -> {
                AddressDetails details = event.getAddressDetails();
                if (details != null) {
                    selectedStreet = details.getAddressLine1();
                    log.debug("Street selected: {}", selectedStreet);
                    
                    // Fill other address fields from the selected street
                    fillAddressFieldsFromSelection(details);
                }
            });
        } else {
            streetField = null;
        }
        
        // Street number field (always visible, always optional)
        streetNumberField = new TextField(Translations.translate("delivery.field.address.number"));
        streetNumberField.setWidth("150px");
        streetNumberField.getElement().setAttribute("autocomplete", "off");
        
        // Layout for street + add line 2 button
        if (autocompleteEnabled && streetField != null) {
            addLine2Button = new Button(VaadinIcon.PLUS.create());
            addLine2Button.addThemeVariants(ButtonVariant.TERTIARY, ButtonVariant.SMALL);
            addLine2Button.addClickListener(event -> showAddressLine2());
            addLine2Button.getElement().setAttribute("aria-label", "Add address line 2");
            
            streetLayout = new HorizontalLayout(streetField, addLine2Button);
            streetLayout.setWidthFull();
            streetLayout.setAlignItems(FlexComponent.Alignment.END);
            streetLayout.expand(streetField);
            streetLayout.setSpacing(false);
        }
        
        // Address Line 2 (optional, hidden by default)
        addressLine2Field = new TextField(Translations.translate("delivery.field.address.line2"));
        addressLine2Field.setWidthFull();
        addressLine2Field.getElement().setAttribute("autocomplete", "off");
        
        // The "+" on line 2 reveals line 3, and the "+" on line 3 reveals line 4, so the optional
        // lines appear one after another.
        addLine3Button = new Button(VaadinIcon.PLUS.create());
        addLine3Button.addThemeVariants(ButtonVariant.TERTIARY, ButtonVariant.SMALL);
        addLine3Button.addClickListener(event -> showAddressLine3());
        addLine3Button.getElement().setAttribute("aria-label", "Add address line 3");
        
        addressLine2Layout = new HorizontalLayout(addressLine2Field, addLine3Button);
        addressLine2Layout.setWidthFull();
        addressLine2Layout.setAlignItems(FlexComponent.Alignment.END);
        addressLine2Layout.expand(addressLine2Field);
        addressLine2Layout.setSpacing(false);
        // Hidden until its "+" is pressed or showPopulatedFields finds a value. Hiding a line
        // never clears its text. Without autocomplete there is no "+" for it, so it shows at once.
        addressLine2Layout.setVisible(addLine2Button == null);
        
        // Address Line 3 (optional, hidden by default)
        addressLine3Field = new TextField(Translations.translate("delivery.field.address.line3"));
        addressLine3Field.setWidthFull();
        addressLine3Field.getElement().setAttribute("autocomplete", "off");
        
        addLine4Button = new Button(VaadinIcon.PLUS.create());
        addLine4Button.addThemeVariants(ButtonVariant.TERTIARY, ButtonVariant.SMALL);
        addLine4Button.addClickListener(event -> showAddressLine4());
        addLine4Button.getElement().setAttribute("aria-label", "Add address line 4");
        
        addressLine3Layout = new HorizontalLayout(addressLine3Field, addLine4Button);
        addressLine3Layout.setWidthFull();
        addressLine3Layout.setAlignItems(FlexComponent.Alignment.END);
        addressLine3Layout.expand(addressLine3Field);
        addressLine3Layout.setSpacing(false);
        addressLine3Layout.setVisible(false);
        
        // Address Line 4 (optional, hidden by default) - no further "+" button
        addressLine4Field = new TextField(Translations.translate("delivery.field.address.line4"));
        addressLine4Field.setWidthFull();
        // Line 4 has no surrounding layout, so the field itself is hidden.
        addressLine4Field.setVisible(false);
        addressLine4Field.getElement().setAttribute("autocomplete", "off");
        
        // Zip code field
        addressZipcodeField = new TextField(Translations.translate("delivery.field.address.zipcode"));
        addressZipcodeField.setWidth("150px");
        addressZipcodeField.getElement().setAttribute("autocomplete", "off");
        
        // Province field
        addressProvinceField = new TextField(Translations.translate("delivery.field.address.province"));
        addressProvinceField.setWidthFull();
        addressProvinceField.getElement().setAttribute("autocomplete", "off");
    }
    
    /**
     * Layouts all fields in the form.
     */
    private void layoutFields() {
        // One column below 500px wide, two columns from 500px up. A colspan of 2 keeps a component
        // on its own row at either width.
        setResponsiveSteps(
            new ResponsiveStep("0", 1),
            new ResponsiveStep("500px", 2)
        );
        
        // Country and City, each on a full row
        if (autocompleteEnabled && countryField != null) {
            add(countryField, 2);
        }
        if (autocompleteEnabled && cityField != null) {
            add(cityField, 2);
        }
        
        // Street + add line 2 button (full width)
        if (autocompleteEnabled && streetLayout != null) {
            add(streetLayout, 2);
        }
        // Street Number + Zip Code on same line (2 columns)
        add(streetNumberField, addressZipcodeField);
        
        // Optional address lines + province
        add(addressLine2Layout, 2);
        add(addressLine3Layout, 2);
        add(addressLine4Field, 2);
        add(addressProvinceField, 2);
    }
    
    /**
     * Fills other address fields from the selected autocomplete suggestion.
     */
    private void fillAddressFieldsFromSelection(AddressDetails details) {
        // Guard for direct calls. The street listener already skips null details.
        if (details == null) {
            return;
        }
        
        
        // Fill zip code and province
        if (details.getZipcode() != null && !details.getZipcode().isEmpty()) {
            addressZipcodeField.setValue(details.getZipcode());
        }
        
        if (details.getProvince() != null && !details.getProvince().isEmpty()) {
            addressProvinceField.setValue(details.getProvince());
        }
    }
    
    /**
     * Shows address line 2 and hides the add button.
     */
    private void showAddressLine2() {
        addressLine2Layout.setVisible(true);
        addLine2Button.setVisible(false);
    }
    
    /**
     * Shows address line 3 and hides the add button.
     */
    private void showAddressLine3() {
        addressLine3Layout.setVisible(true);
        addLine3Button.setVisible(false);
    }
    
    /**
     * Shows address line 4 and hides the add button (just the field, no button).
     */
    private void showAddressLine4() {
        addressLine4Field.setVisible(true);
        addLine4Button.setVisible(false);
    }
    
    /**
     * Shows all fields that contain values.
     * Useful when editing an existing address.
     */
    public void showPopulatedFields() {
        // Show address line 2 if it has a value
        if (addressLine2Field.getValue() != null && !addressLine2Field.getValue().trim().isEmpty()) {
            addressLine2Layout.setVisible(true);
            // The line 2 button only exists when autocomplete is enabled
            if (addLine2Button != null) {
                addLine2Button.setVisible(false);
            }
        }
        
        // Show address line 3 if it has a value
        if (addressLine3Field.getValue() != null && !addressLine3Field.getValue().trim().isEmpty()) {
            addressLine3Layout.setVisible(true);
            addLine3Button.setVisible(false);
        }
        
        // Show address line 4 if it has a value
        if (addressLine4Field.getValue() != null && !addressLine4Field.getValue().trim().isEmpty()) {
            addressLine4Field.setVisible(true);
            addLine4Button.setVisible(false);
        }
    }
    
    /**
     * Resets the visibility of optional fields to their default state (hidden, except line 2 when
     * there is no "+" to reveal it).
     * Useful when clearing the form or starting fresh.
     */
    public void resetVisibility() {
        // Only visibility changes here and field values stay. Use reset to clear them as well.
        addressLine2Layout.setVisible(addLine2Button == null);
        addressLine3Layout.setVisible(false);
        addressLine4Field.setVisible(false);
        
        if (addLine2Button != null) {
            addLine2Button.setVisible(true);
        }
        addLine3Button.setVisible(true);
        addLine4Button.setVisible(true);
    }
    
    // Getters for all fields
    
    /**
     * Gets the country autocomplete field.
     */
    public AddressAutocompleteField getCountryField() {
        return countryField;
    }
    
    /**
     * Gets the city autocomplete field.
     */
    public AddressAutocompleteField getCityField() {
        return cityField;
    }
    
    /**
     * Gets the street autocomplete field.
     */
    public AddressAutocompleteField getStreetField() {
        return streetField;
    }
    
    /**
     * Gets the street number field.
     */
    public TextField getStreetNumberField() {
        return streetNumberField;
    }
    
    /**
     * Gets the address line 2 field.
     */
    public TextField getAddressLine2Field() {
        return addressLine2Field;
    }
    
    /**
     * Gets the address line 3 field.
     */
    public TextField getAddressLine3Field() {
        return addressLine3Field;
    }
    
    /**
     * Gets the address line 4 field (free text).
     */
    public TextField getAddressLine4Field() {
        return addressLine4Field;
    }
    
    /**
     * Gets the zip code field.
     */
    public TextField getAddressZipcodeField() {
        return addressZipcodeField;
    }
    
    /**
     * Gets the province field.
     */
    public TextField getAddressProvinceField() {
        return addressProvinceField;
    }
    
    /**
     * Gets the value of address line 1 (street + number).
     */
    public String getAddressLine1() {
        // The street text is the selected suggestion's description. For example, "Main Street"
        // with "12" gives "Main Street 12". A street alone gives "Main Street", a number alone
        // gives "12", and neither gives "".
        String street = streetField != null && streetField.getValue() != null 
            ? streetField.getValue().getDescription() : "";
        // TextField returns an empty string rather than null when blank, so the isEmpty checks
        // below need no null check.
        String number = streetNumberField.getValue();
        
        if (!street.isEmpty() && !number.isEmpty()) {
            return street + " " + number;
        } else if (!street.isEmpty()) {
            return street;
        } else if (!number.isEmpty()) {
            return number;
        }
        return "";
    }
    
    /**
     * Gets the country value as string.
     */
    public String getCountry() {
        // Empty string when autocomplete is off or no country is selected.
        return countryField != null && countryField.getValue() != null 
            ? countryField.getValue().getDescription() : "";
    }
    
    /**
     * Gets the city value as string.
     */
    public String getCity() {
        return cityField != null && cityField.getValue() != null 
            ? cityField.getValue().getDescription() : "";
    }
    
    /**
     * Resets all fields and hidden states to initial state.
     */
    public void reset() {
        if (countryField != null) countryField.clear();
        if (cityField != null) cityField.clear();
        if (streetField != null) streetField.clear();
        
        streetNumberField.clear();
        addressLine2Field.clear();
        addressLine3Field.clear();
        addressLine4Field.clear();
        addressZipcodeField.clear();
        addressProvinceField.clear();
        
        // Clearing the remembered selections stops the next city and street searches from being
        // filtered by the previous country and city.
        selectedCountryCode = null;
        selectedCity = null;
        selectedStreet = null;
        
        resetVisibility();
    }
    
    /**
     * Checks if autocomplete is enabled for this component.
     */
    public boolean isAutocompleteEnabled() {
        return autocompleteEnabled;
    }
    
    /**
     * Gets the autocomplete provider name.
     */
    public String getAutocompleteProvider() {
        // Returns the provider name whenever a hierarchical service was given, even if
        // autocomplete ended up disabled. Returns "none" otherwise.
        return autocompleteService != null ? autocompleteService.getProviderName() : "none";
    }
}
