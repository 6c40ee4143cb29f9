package be.tallenex.vaadincommon.core.ui.components.address;

import be.tallenex.vaadincommon.core.i18n.Translations;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;

/**
 * Reusable form component for address fields with dynamic multi-line support.
 * The addressLine1 field has a "+" button to add address line 2.
 * Similarly, address line 2 has a "+" button to add address line 3,
 * and address line 3 has a "+" button to add address line 4.
 * The component also supports default country pre-filling.
 * 
 * <p>The fields are annotated with {@link PropertyId} so they can be bound with a Binder.
 */
public class AddressFieldsComponent extends FormLayout {
    
    /**
     * Each name must match a bean property so Binder.bindInstanceFields can pair the field with
     * that property.
     */
    @PropertyId("addressLine1")
    private TextField addressLine1Field;
    private HorizontalLayout addressLine1Layout;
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
    
    @PropertyId("addressCity")
    private TextField addressCityField;
    
    @PropertyId("addressProvince")
    private TextField addressProvinceField;
    
    @PropertyId("addressCountry")
    private TextField addressCountryField;
    
    private String defaultCountry;
    
    /**
     * Create address fields component with addressLine1 and city required.
     */
    public AddressFieldsComponent() {
        this(true, true);
    }
    
    /**
     * Create address fields component with configurable required fields.
     * 
     * @param line1Required Whether addressLine1 is required
     * @param cityRequired Whether city is required (addressCity)
     */
    public AddressFieldsComponent(boolean line1Required, boolean cityRequired) {
        initializeFields(line1Required, cityRequired, defaultCountry);
        // The fields must exist before layoutFields adds their layouts to the form.
        layoutFields();
    }
    
    /**
     * Initialize all components with proper configuration.
     * 
     * @param line1Required Whether addressLine1 is required
     * @param cityRequired Whether city is required
     * @param defaultCountry The default country code or name
     */
    private void initializeFields(boolean line1Required, boolean cityRequired, String defaultCountry) {
        this.defaultCountry = defaultCountry;
        // Address fields with dynamic add buttons
        // Address Line 1
        addressLine1Field = new TextField(Translations.translate("delivery.field.address"));
        addressLine1Field.setRequiredIndicatorVisible(line1Required);
        addressLine1Field.setWidthFull();
        
        // Plus button to reveal address line 2
        addLine2Button = new Button(VaadinIcon.PLUS.create());
        addLine2Button.addThemeVariants(ButtonVariant.TERTIARY, ButtonVariant.SMALL);
        addLine2Button.addClickListener(event -> showAddressLine2());
        // The button shows only an icon, so the aria-label gives screen readers its purpose.
        addLine2Button.getElement().setAttribute("aria-label", "Add address line 2");
        
        // Layout for address line 1 with add button
        addressLine1Layout = new HorizontalLayout(addressLine1Field, addLine2Button);
        addressLine1Layout.setWidthFull();
        // Aligning to END keeps the button level with the input rather than with its label.
        addressLine1Layout.setAlignItems(FlexComponent.Alignment.END);
        // The field takes all free width, while the button keeps its natural size.
        addressLine1Layout.expand(addressLine1Field);
        addressLine1Layout.setSpacing(false);
        
        // Address Line 2 (hidden by default)
        addressLine2Field = new TextField(Translations.translate("delivery.field.address.line2"));
        addressLine2Field.setWidthFull();
        
        // Plus button to reveal address line 3
        addLine3Button = new Button(VaadinIcon.PLUS.create());
        addLine3Button.addThemeVariants(ButtonVariant.TERTIARY, ButtonVariant.SMALL);
        addLine3Button.addClickListener(event -> showAddressLine3());
        addLine3Button.getElement().setAttribute("aria-label", "Add address line 3");
        
        // Layout for address line 2 with add button
        addressLine2Layout = new HorizontalLayout(addressLine2Field, addLine3Button);
        addressLine2Layout.setWidthFull();
        addressLine2Layout.setAlignItems(FlexComponent.Alignment.END);
        addressLine2Layout.expand(addressLine2Field);
        addressLine2Layout.setSpacing(false);
        // Lines 2 to 4 start hidden but are always part of the form; revealing a line only toggles
        // visibility.
        addressLine2Layout.setVisible(false);
        
        // Address Line 3 (hidden by default)
        addressLine3Field = new TextField(Translations.translate("delivery.field.address.line3"));
        addressLine3Field.setWidthFull();
        
        // Plus button to reveal address line 4
        addLine4Button = new Button(VaadinIcon.PLUS.create());
        addLine4Button.addThemeVariants(ButtonVariant.TERTIARY, ButtonVariant.SMALL);
        addLine4Button.addClickListener(event -> showAddressLine4());
        addLine4Button.getElement().setAttribute("aria-label", "Add address line 4");
        
        // Layout for address line 3 with add button
        addressLine3Layout = new HorizontalLayout(addressLine3Field, addLine4Button);
        addressLine3Layout.setWidthFull();
        addressLine3Layout.setAlignItems(FlexComponent.Alignment.END);
        addressLine3Layout.expand(addressLine3Field);
        addressLine3Layout.setSpacing(false);
        addressLine3Layout.setVisible(false);
        
        // Address Line 4 (hidden by default, no add button as it's the last line)
        addressLine4Field = new TextField(Translations.translate("delivery.field.address.line4"));
        addressLine4Field.setWidthFull();
        addressLine4Field.setVisible(false);
        
        // Zipcode (fixed width)
        addressZipcodeField = new TextField(Translations.translate("delivery.field.address.zipcode"));
        // The zipcode indicator follows line1Required, not cityRequired; setZipcodeRequired can
        // change it later.
        addressZipcodeField.setRequiredIndicatorVisible(line1Required); // Based on line1Required
        // A fixed width keeps the zipcode narrow next to the full-width city in the same row.
        addressZipcodeField.setWidth("150px");
        
        // City (optionally required)
        addressCityField = new TextField(Translations.translate("delivery.field.address.city"));
        addressCityField.setRequiredIndicatorVisible(cityRequired);
        addressCityField.setWidthFull();
        
        // Province (non-required)
        addressProvinceField = new TextField(Translations.translate("delivery.field.address.province"));
        addressProvinceField.setWidthFull();
        
        // Country (non-required)
        addressCountryField = new TextField(Translations.translate("delivery.field.address.country"));
        addressCountryField.setWidthFull();
        
        // Set default country if provided
        if (defaultCountry != null && !defaultCountry.isEmpty()) {
            addressCountryField.setValue(defaultCountry);
        }
    }
    
    /**
     * Layout all fields in the form.
     */
    private void layoutFields() {
        // Configure responsive steps
        setResponsiveSteps(
            new ResponsiveStep("0", 1),
            new ResponsiveStep("500px", 2)
        );
        
        // Add fields - Line 1
        add(addressLine1Layout, 2);
        
        // Line 2 (optional, initially hidden)
        add(addressLine2Layout, 2);
        
        // Line 3 (optional, initially hidden)
        add(addressLine3Layout, 2);
        
        // Line 4 (optional, initially hidden)
        add(addressLine4Field, 2);
        
        // Second row: Zipcode + City
        add(addressZipcodeField, addressCityField);
        
        // Third row: Province + Country
        add(addressProvinceField, addressCountryField);
    }
    
    /**
     * Show address line 2 and hide the plus button.
     */
    private void showAddressLine2() {
        // Each button reveals only the next line, so by hand the lines appear in order.
        addressLine2Layout.setVisible(true);
        addLine2Button.setVisible(false);
        // Update line1 label to indicate it's a separate line
        addressLine1Field.setLabel(Translations.translate("delivery.field.address.line1"));
    }
    
    /**
     * Show address line 3 and hide the plus button.
     */
    private void showAddressLine3() {
        addressLine3Layout.setVisible(true);
        addLine3Button.setVisible(false);
    }
    
    /**
     * Show address line 4 and hide the plus button.
     */
    private void showAddressLine4() {
        addressLine4Field.setVisible(true);
        addLine4Button.setVisible(false);
    }
    
    /**
     * Show lines that have values (used when editing existing data).
     */
    public void showPopulatedFields() {
        // Only reveals lines: a line already visible stays visible even when empty. Call reset()
        // or resetVisibility() before loading other data so the view matches it.
        boolean hasMultipleLines = false;
        
        if (addressLine2Field.getValue() != null && !addressLine2Field.getValue().trim().isEmpty()) {
            addressLine2Layout.setVisible(true);
            addLine2Button.setVisible(false);
            hasMultipleLines = true;
        }
        
        if (addressLine3Field.getValue() != null && !addressLine3Field.getValue().trim().isEmpty()) {
            addressLine3Layout.setVisible(true);
            addLine3Button.setVisible(false);
            hasMultipleLines = true;
        }
        
        if (addressLine4Field.getValue() != null && !addressLine4Field.getValue().trim().isEmpty()) {
            addressLine4Field.setVisible(true);
            addLine4Button.setVisible(false);
            hasMultipleLines = true;
        }
        
        // Line 1 gets the "line1" label when any extra line is shown, and the plain address label
        // otherwise.
        if (hasMultipleLines) {
            addressLine1Field.setLabel(Translations.translate("delivery.field.address.line1"));
        } else {
            addressLine1Field.setLabel(Translations.translate("delivery.field.address"));
        }
    }
    
    /**
     * Reset visibility of optional address lines.
     */
    public void resetVisibility() {
        // Hides the lines but keeps their values and leaves the line 1 label unchanged; reset()
        // restores both.
        addressLine2Layout.setVisible(false);
        addressLine3Layout.setVisible(false);
        addressLine4Field.setVisible(false);
        addLine2Button.setVisible(true);
        addLine3Button.setVisible(true);
        addLine4Button.setVisible(true);
    }
    
    // Getters
    public TextField getAddressLine1Field() {
        return addressLine1Field;
    }
    
    public TextField getAddressLine2Field() {
        return addressLine2Field;
    }
    
    public TextField getAddressLine3Field() {
        return addressLine3Field;
    }
    
    public TextField getAddressLine4Field() {
        return addressLine4Field;
    }
    
    public TextField getAddressZipcodeField() {
        return addressZipcodeField;
    }
    
    public TextField getAddressCityField() {
        return addressCityField;
    }
    
    public TextField getAddressProvinceField() {
        return addressProvinceField;
    }
    
    public TextField getAddressCountryField() {
        return addressCountryField;
    }
    
    /**
     * Set whether addressLine1 is required.
     */
    public void setLine1Required(boolean required) {
        // Only this indicator changes; the zipcode indicator set from line1Required in the
        // constructor stays as it was.
        addressLine1Field.setRequiredIndicatorVisible(required);
    }
    
    /**
     * Set whether city is required.
     */
    public void setCityRequired(boolean required) {
        addressCityField.setRequiredIndicatorVisible(required);
    }
    
    /**
     * Set whether zipcode is required.
     */
    public void setZipcodeRequired(boolean required) {
        addressZipcodeField.setRequiredIndicatorVisible(required);
    }
    
    /**
     * Set the default country value.
     */
    public void setDefaultCountry(String country) {
        // Null or empty leaves the field as it is; any other value overwrites what the field
        // holds.
        if (country != null && !country.isEmpty()) {
            addressCountryField.setValue(country);
        }
    }
       
    /**
     * Reset all fields to empty state.
     */
    public void reset() {
        // Clears the country as well, and no default country is set again.
        addressLine1Field.clear();
        addressLine2Field.clear();
        addressLine3Field.clear();
        addressLine4Field.clear();
        addressZipcodeField.clear();
        addressCityField.clear();
        addressProvinceField.clear();
        addressCountryField.clear();
        
        // Reset visibility
        resetVisibility();
        
        // Reset labels
        addressLine1Field.setLabel(Translations.translate("delivery.field.address"));
    }
}
