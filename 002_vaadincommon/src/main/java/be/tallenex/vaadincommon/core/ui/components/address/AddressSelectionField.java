package be.tallenex.vaadincommon.core.ui.components.address;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.address.AddressAutocompleteService;
import be.tallenex.vaadincommon.core.services.address.Country;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom field for selecting and editing an address through an AddressSelectionDialog.
 * Displays the selected address in a read-only text field and provides buttons to edit or clear.
 * Extends CustomField to provide full integration with Vaadin Binder and form validation.
 */
public class AddressSelectionField extends CustomField<AddressDTO> {

    private static final Logger log = LoggerFactory.getLogger(AddressSelectionField.class);

    private final TextField displayField;
    private final Button editButton;
    private final AddressSelectionDialog dialog;
    private final Button clearButton;
    private AddressDTO currentValue;
    private final AddressAutocompleteService autocompleteService;
    private Country defaultCountry;

    /**
     * Creates an address selection field with default label.
     * All optional parameters default to null or true.
     */
    public AddressSelectionField(AddressAutocompleteService autocompleteService) {
        this(autocompleteService, Translations.translate("address-autocomplete.address"));
    }

    /**
     * Creates an address selection field with custom label.
     * All optional parameters default to null or true.
     */
    public AddressSelectionField(AddressAutocompleteService autocompleteService, String label) {
        this(autocompleteService, label, null, true, true);
    }

    /**
     * Creates an address selection field with full configuration options.
     *
     * @param autocompleteService the autocomplete service for address suggestions
     * @param label the field label
     * @param defaultCountry the default country (may be null)
     * @param line1Required whether line1 is required (street name)
     * @param cityRequired whether city is required
     */
    public AddressSelectionField(
            AddressAutocompleteService autocompleteService, 
            String label, 
            Country defaultCountry,
            boolean line1Required,
            boolean cityRequired) {
        
        // The empty value is null, so isEmpty() and clear() treat a null address as the empty
        // state.
        super(null);
        
        this.autocompleteService = autocompleteService;
        this.defaultCountry = defaultCountry;
        
        setLabel(label);
        
        // Display field (read-only)
        displayField = new TextField();
        displayField.setReadOnly(true);
        displayField.setWidthFull();
        displayField.setPlaceholder(Translations.translate("address-autocomplete.no-address-selected"));
        displayField.getStyle().set("cursor", "pointer");
        // The text field is read-only and cannot be typed into, so a click anywhere on it opens
        // the dialog, just as the edit button does.
        displayField.getElement().addEventListener("click", event -> openDialog());
        
        // Edit button
        editButton = new Button(VaadinIcon.EDIT.create());
        editButton.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.TERTIARY);
        editButton.addClickListener(event -> openDialog());
        editButton.getElement().setAttribute("aria-label", Translations.translate("common.edit"));
        
        // Clear button
        clearButton = new Button(VaadinIcon.CLOSE_SMALL.create());
        clearButton.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.TERTIARY);
        clearButton.addClickListener(event -> clearAddress());
        clearButton.getElement().setAttribute("aria-label", Translations.translate("common.delete"));
        
        // Layout
        HorizontalLayout layout = new HorizontalLayout(displayField, editButton, clearButton);
        layout.setWidthFull();
        layout.setAlignItems(FlexComponent.Alignment.END);
        layout.expand(displayField);
        layout.setSpacing(false);
        
        add(layout);
        
        // Create dialog with configuration
        dialog = new AddressSelectionDialog(
                autocompleteService, 
                defaultCountry,
                line1Required,
                cityRequired);
        // currentValue is set before updateDisplayField and setModelValue, because both the
        // display text and generateModelValue read it. Passing true marks the change as coming
        // from the user, so Binder gets a value change event.
        dialog.addSaveListener(event -> {
            AddressDTO address = event.getAddress();
            currentValue = address;
            updateDisplayField();
            setModelValue(address, true);
            log.debug("Address selected: {}", address);
        });
        dialog.addCancelListener(event -> {
            log.debug("Address selection cancelled");
        });
    }
    
    /**
     * Opens the address selection dialog.
     */
    private void openDialog() {
        // The dialog is loaded from currentValue on every open, so each opening starts from the
        // field's current address.
        dialog.setAddress(currentValue);
        // Read-only is passed on each open because it can change after construction.
        dialog.setReadOnly(isReadOnly());
        dialog.open();
    }
    
    /**
     * Clears the current address.
     */
    private void clearAddress() {
        // Going through setValue lets the framework call setPresentationValue, which clears
        // currentValue and the display text, and fires a value change event.
        setValue(null);
    }
    
    @Override
    protected AddressDTO generateModelValue() {
        return currentValue;
    }

    @Override
    protected void setPresentationValue(AddressDTO address) {
        // The framework calls this for values set from code. It keeps currentValue in step with
        // the stored value so that getValue agrees with it.
        this.currentValue = address;
        updateDisplayField();
    }

    /**
     * Updates the display field to show the selected address in single-line format.
     */
    private void updateDisplayField() {
        // Null and empty addresses both show the empty string, which leaves the placeholder
        // visible.
        if (currentValue != null && !currentValue.isEmpty()) {
            displayField.setValue(currentValue.toSingleLineString());
        } else {
            displayField.setValue("");
        }
    }
    
    /**
     * Sets the default country.
     * 
     * @param country the default country (null = no default)
     */
    public void setDefaultCountry(Country country) {
        this.defaultCountry = country;
        if (dialog != null) {
            dialog.setDefaultCountry(country);
            log.debug("Default country set to: {}", country);
        }
    }

    /**
     * Gets the currently selected address.
     *
     * @return selected AddressDTO or null
     */
    @Override
    public AddressDTO getValue() {
        // Returns currentValue instead of the framework's stored value. The save listener and
        // setPresentationValue keep the two equal.
        return currentValue;
    }

    /**
     * Sets the address value.
     *
     * @param address AddressDTO to set
     */
    @Override
    public void setValue(AddressDTO address) {
        super.setValue(address);
    }
    
    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        // Only the buttons are hidden. Clicking the display field still opens the dialog, which
        // then receives the read-only state.
        editButton.setVisible(!readOnly);
        clearButton.setVisible(!readOnly);
    }
    
    @Override
    public void setInvalid(boolean invalid) {
        super.setInvalid(invalid);
        // The inner TextField is flagged too, so the visible input shows the error styling.
        displayField.setInvalid(invalid);
    }
    
    /**
     * Gets the underlying display TextField.
     */
    public TextField getDisplayField() {
        return displayField;
    }
    
    /**
     * Gets the edit button for additional customization.
     */
    public Button getEditButton() {
        return editButton;
    }

    /**
     * Gets the address selection dialog.
     * Useful for accessing dialog-specific configuration or testing.
     */
    public AddressSelectionDialog getDialog() {
        return dialog;
    }
}
