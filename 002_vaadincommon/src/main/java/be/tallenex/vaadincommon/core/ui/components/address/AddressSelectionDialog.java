package be.tallenex.vaadincommon.core.ui.components.address;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.address.AddressAutocompleteService;
import be.tallenex.vaadincommon.core.services.address.Country;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reusable dialog for selecting and editing addresses.
 * Can be used for both creating new addresses and editing existing ones.
 * Provides a complete address form with autocomplete support and validation.
 */
public class AddressSelectionDialog extends CommonDialog {

    private static final Logger log = LoggerFactory.getLogger(AddressSelectionDialog.class);

    private final AddressFieldsComponentWithAutocomplete addressForm;
    private final Button saveButton;
    private final Button cancelButton;
    private AddressDTO currentAddress;
    private boolean readOnly;
    private final boolean line1Required;
    private final boolean cityRequired;

    /**
     * Creates an AddressSelectionDialog with default settings.
     * AddressLine1 and City are required fields.
     *
     * @param autocompleteService the autocomplete service
     */
    public AddressSelectionDialog(AddressAutocompleteService autocompleteService) {
        // The cast fixes which overload receives the null country.
        this(autocompleteService, (Country) null, true, true);
    }

    /**
     * Creates an AddressSelectionDialog with custom field requirements.
     *
     * @param autocompleteService the autocomplete service
     * @param defaultCountry the default country
     * @param line1Required whether address line 1 is required
     * @param cityRequired whether city is required
     */
    public AddressSelectionDialog(AddressAutocompleteService autocompleteService,
                                 Country defaultCountry,
                                 boolean line1Required,
                                 boolean cityRequired) {
        super(Translations.translate("address-autocomplete.select-address"));
        this.line1Required = line1Required;
        this.cityRequired = cityRequired;

        // Create address form with autocomplete
        addressForm = new AddressFieldsComponentWithAutocomplete(
            autocompleteService,
            line1Required,
            cityRequired,
            false
        );

        if (defaultCountry != null) {
            addressForm.setDefaultCountry(defaultCountry);
        }

        setContent(addressForm);

        // Create buttons
        this.saveButton = new Button(Translations.translate("common.save"), event -> handleSave());
        this.saveButton.addThemeVariants(ButtonVariant.PRIMARY);

        this.cancelButton = new Button(Translations.translate("common.cancel"), event -> handleCancel());

        // Set up dialog
        addDialogCloseActionListener(event -> handleCancel());
        addRightFooterComponent(this.cancelButton);
        addRightFooterComponent(this.saveButton);
        setContentWidth(800);
    }

    /**
     * Sets the country that a new address starts with.
     */
    public void setDefaultCountry(Country country) {
        addressForm.setDefaultCountry(country);
    }

    /**
     * Sets the address data for editing.
     *
     * @param address the address to edit
     */
    public void setAddress(AddressDTO address) {
        // A null address empties the form. getAddress never reads the stored address; it always
        // reads the fields.
        this.currentAddress = address;
        if (address != null) {
            // Clear the search field when editing
            addressForm.clearSearchField();
            
            // Populate form fields
            addressForm.getAddressLine1Field().setValue(address.getAddressLine1() != null ? address.getAddressLine1() : "");
            // Null values become empty strings because TextField does not accept null.
            addressForm.getAddressLine2Field().setValue(address.getAddressLine2() != null ? address.getAddressLine2() : "");
            addressForm.getAddressLine3Field().setValue(address.getAddressLine3() != null ? address.getAddressLine3() : "");
            addressForm.getAddressLine4Field().setValue(address.getAddressLine4() != null ? address.getAddressLine4() : "");
            addressForm.getAddressZipcodeField().setValue(address.getZipcode() != null ? address.getZipcode() : "");
            addressForm.getAddressCityField().setValue(address.getCity() != null ? address.getCity() : "");
            addressForm.getAddressProvinceField().setValue(address.getProvince() != null ? address.getProvince() : "");
            addressForm.getAddressCountryField().setValue(address.getCountry());
            
            // Set coordinates if available
            addressForm.setSelectedCoordinates(address.getLatitude(), address.getLongitude());
            
            // Reset validation state when loading data
            addressForm.resetValidationState();
            // Must run after the values are set, since it reveals lines based on them.
            addressForm.showPopulatedFields();
        } else {
            addressForm.reset();
        }
    }

    /**
     * Gets the current address data from the form.
     *
     * @return the address data
     */
    public AddressDTO getAddress() {
        // Built from the fields at call time, so manual edits after an autocomplete selection are
        // included. Empty fields give empty strings, not null.
        return AddressDTO.builder()
            .addressLine1(addressForm.getAddressLine1Field().getValue())
            .addressLine2(addressForm.getAddressLine2Field().getValue())
            .addressLine3(addressForm.getAddressLine3Field().getValue())
            .addressLine4(addressForm.getAddressLine4Field().getValue())
            .zipcode(addressForm.getAddressZipcodeField().getValue())
            .city(addressForm.getAddressCityField().getValue())
            .province(addressForm.getAddressProvinceField().getValue())
            .country(addressForm.getAddressCountryField().getValue())
            .latitude(addressForm.getSelectedLatitude())
            .longitude(addressForm.getSelectedLongitude())
            .build();
    }

    /**
     * Add a listener for when the address is saved.
     *
     * @param listener the listener to notify
     */
    public void addSaveListener(ComponentEventListener<AddressSaveEvent> listener) {
        addListener(AddressSaveEvent.class, listener);
    }

    /**
     * Add a listener for when selection is cancelled.
     *
     * @param listener the listener to notify
     */
    public void addCancelListener(ComponentEventListener<AddressCancelEvent> listener) {
        addListener(AddressCancelEvent.class, listener);
    }

    /**
     * Handle save button click.
     */
    private void handleSave() {
        AddressDTO address = getAddress();
        boolean line1Missing = line1Required && StringUtils.isBlank(address.getAddressLine1());
        boolean cityMissing = cityRequired && StringUtils.isBlank(address.getCity());
        if (line1Missing || cityMissing) {
            // Not saved: the missing required fields are marked and the dialog stays open.
            addressForm.getAddressLine1Field().setInvalid(line1Missing);
            addressForm.getAddressCityField().setInvalid(cityMissing);
            return;
        }
        log.debug("Address saved: {}", address);
        // The event fires before close, so listeners run while the dialog is still open.
        fireEvent(new AddressSaveEvent(this, address));
        close();
    }

    /**
     * Handle cancel button click or dialog close action.
     */
    private void handleCancel() {
        log.debug("Address selection cancelled");
        // Also runs on the dialog's close action, so closing without the button still reports a
        // cancel and closes the dialog.
        fireEvent(new AddressCancelEvent(this));
        close();
    }

    /**
     * Set the read-only state of the dialog and its form.
     *
     * @param readOnly true to make the dialog read-only, false to make it editable
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // With Save hidden, a read-only dialog can only end in a cancel event.
        this.saveButton.setVisible(!readOnly);
        
        // Set the form to read-only state
        addressForm.setReadOnly(readOnly);
        
        // Update the title based on read-only state
        setTitle(Translations.translate(readOnly ? "address-autocomplete.address" : "address-autocomplete.select-address"));
    }

    /**
     * Event fired when address is saved.
     */
    public static class AddressSaveEvent extends ComponentEvent<AddressSelectionDialog> {
        private final AddressDTO address;

        public AddressSaveEvent(AddressSelectionDialog source, AddressDTO address) {
            super(source, false);
            this.address = address;
        }

        public AddressDTO getAddress() {
            return address;
        }
    }

    /**
     * Event fired when selection is cancelled.
     */
    public static class AddressCancelEvent extends ComponentEvent<AddressSelectionDialog> {
        public AddressCancelEvent(AddressSelectionDialog source) {
            super(source, false);
        }
    }
}
