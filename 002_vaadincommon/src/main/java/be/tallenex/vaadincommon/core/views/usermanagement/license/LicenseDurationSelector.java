package be.tallenex.vaadincommon.core.views.usermanagement.license;

import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.SubscriptionTranslationService;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.math.BigDecimal;
import java.util.List;

/**
 * Reusable component for selecting license durations with proper translation and pricing display.
 */
public class LicenseDurationSelector extends VerticalLayout {

    private final ComboBox<LicenseDuration> durationComboBox;
    private final Div priceDisplay;
    private final Span basePriceLabel;
    private final Span discountLabel;
    private final Span finalPriceLabel;

    /**
     * The price panel needs both this and selectedDuration; while either is null the panel stays
     * hidden.
     */
    private BigDecimal basePrice;
    /**
     * Only ever assigned by the combo box value listener. Every change goes through the combo box
     * so this field and the price panel stay in step.
     */
    private LicenseDuration selectedDuration;
    
    private final SubscriptionTranslationService translations;

    public LicenseDurationSelector(SubscriptionTranslationService translations) {
        this.translations = translations;
        setPadding(false);
        setSpacing(true);
        
        // Create the combo box
        durationComboBox = new ComboBox<>(Translations.translate("license-duration.select", "Select License Duration"));
        durationComboBox.setWidthFull();
        
        // Create label generator for duration display
        durationComboBox.setItemLabelGenerator(duration -> formatDurationLabel(duration));
        
        // Create listener for selection changes
        durationComboBox.addValueChangeListener(event -> {
            // Updated before refreshing the panel, because updatePriceDisplay and getFinalPrice
            // read this field.
            selectedDuration = event.getValue();
            updatePriceDisplay();
        });
        
        // Create price display components
        priceDisplay = new Div();
        priceDisplay.addClassName("license-price-display");
        priceDisplay.getStyle()
            .set("padding", "1rem")
            .set("border", "1px solid color-mix(in srgb, var(--vaadin-text-color) 20%, transparent)")
            .set("border-radius", "var(--vaadin-radius-m)")
            .set("background", "color-mix(in srgb, var(--vaadin-text-color) 5%, transparent)");
        
        basePriceLabel = new Span();
        basePriceLabel.getStyle().set("display", "block");
        
        discountLabel = new Span();
        discountLabel.getStyle()
            .set("display", "block")
            .set("color", "var(--aura-green, var(--lumo-success-color))")
            .set("font-weight", "bold");
        // Hidden until a duration with a discount is selected.
        discountLabel.setVisible(false);
        
        finalPriceLabel = new Span();
        finalPriceLabel.getStyle()
            .set("display", "block")
            .set("font-size", "var(--aura-font-size-xl, var(--lumo-font-size-xl))")
            .set("font-weight", "bold")
            .set("margin-top", "0.5rem");
        
        priceDisplay.add(basePriceLabel, discountLabel, finalPriceLabel);
        // Hidden until both a base price and a duration are known.
        priceDisplay.setVisible(false);
        
        add(durationComboBox, priceDisplay);
    }

    /**
     * Sets the available license durations.
     * 
     * @param durations The list of available durations to choose from.
     */
    public void setDurations(List<LicenseDuration> durations) {
        // Preselection goes through setValue, so the listener updates selectedDuration and the
        // panel. A single option is always selected. With several, the first 12-month option is
        // selected if there is one; otherwise, and for an empty or null list, nothing is selected.
        durationComboBox.setItems(durations);
        
        if (durations != null && durations.size() == 1) {
            // Always select the option when it is the only one
            durationComboBox.setValue(durations.get(0));
        } else if (durations != null && durations.size() > 1) {
            // Select 12 months by default if available
            durations.stream()
                    .filter(d -> d.getDurationMonths() == 12)
                    .findFirst()
                    .ifPresent(durationComboBox::setValue);
        }
    }

    /**
     * Sets the base price for price calculation.
     * 
     * @param basePrice The base price before any duration-based discounts are applied.
     */
    public void setBasePrice(BigDecimal basePrice) {
        this.basePrice = basePrice;
        updatePriceDisplay();
    }

    /**
     * Gets the selected duration.
     */
    public LicenseDuration getSelectedDuration() {
        return selectedDuration;
    }

    /**
     * Gets the final calculated price (base price with the duration discount applied).
     */
    public BigDecimal getFinalPrice() {
        // Without a duration the base price is returned undiscounted; without a base price the
        // result is null.
        if (selectedDuration != null && basePrice != null) {
            return selectedDuration.calculateDiscountedPrice(basePrice);
        }
        return basePrice;
    }

    /**
     * Sets the selected duration.
     */
    public void setSelectedDuration(LicenseDuration duration) {
        // Goes through the combo box so the value listener updates selectedDuration and the price
        // panel.
        durationComboBox.setValue(duration);
    }

    /**
     * Checks if a duration is selected.
     */
    public boolean hasSelection() {
        return selectedDuration != null;
    }

    /**
     * Formats the label for a duration option with translated text.
     * Examples: "Twelve Months (12 months, 10% discount)" or "Twelve Months (12 months)"
     */
    String formatDurationLabel(LicenseDuration duration) {
        // A null item gets an empty label.
        if (duration == null) return "";
        
        StringBuilder label = new StringBuilder(translations.durationName(duration));
        // For 12 months with a 10% discount this yields "<name> (12 months, 10% discount)". A
        // duration of 1 uses the singular word, and any other count the plural.
        label.append(" (").append(duration.getDurationMonths());
        
        if (duration.getDurationMonths() == 1) {
            label.append(" ").append(Translations.translate("common.month", "month"));
        } else {
            label.append(" ").append(Translations.translate("common.months", "months"));
        }
        
        if (duration.hasDiscount()) {
            label.append(", ").append(duration.getDiscountPercentage()).append("% ").append(Translations.translate("common.discount", "discount"));
        }
        label.append(")");
        
        return label.toString();
    }

    /**
     * Updates the price display based on selected duration.
     */
    private void updatePriceDisplay() {
        if (basePrice == null || selectedDuration == null) {
            priceDisplay.setVisible(false);
            return;
        }
        
        priceDisplay.setVisible(true);
        
        // Base price
        basePriceLabel.setText(Translations.translate("license-duration.base-price", "Base price") + ": €" + String.format("%.2f", basePrice));
        
        // Discount information (if applicable)
        if (selectedDuration.hasDiscount()) {
            // The discount amount is computed separately from the final price; both come from the
            // selected duration.
            BigDecimal discountAmount = selectedDuration.calculateDiscountAmount(basePrice);
            discountLabel.setText(
                Translations.translate("license-duration.discount", "Discount") + " (" + selectedDuration.getDiscountPercentage() + "%): -€" +
                String.format("%.2f", discountAmount)
            );
            discountLabel.setVisible(true);
        } else {
            discountLabel.setVisible(false);
        }
        
        // Final price
        BigDecimal finalPrice = getFinalPrice();
        // getFinalPrice is not null here, since basePrice and selectedDuration were checked above.
        finalPriceLabel.setText(Translations.translate("license-duration.total-price", "Total price") + ": €" + String.format("%.2f", finalPrice));
    }

    /**
     * Sets whether this field is required.
     */
    public void setRequired(boolean required) {
        durationComboBox.setRequired(required);
        durationComboBox.setRequiredIndicatorVisible(required);
    }

    /**
     * Sets the label for the component.
     */
    public void setLabel(String label) {
        durationComboBox.setLabel(label);
    }

    /**
     * Sets helper text for the component.
     */
    public void setHelperText(String helperText) {
        durationComboBox.setHelperText(helperText);
    }

    /**
     * Sets whether the component is enabled.
     */
    public void setEnabled(boolean enabled) {
        // Only the combo box is enabled or disabled; the price panel is left as it is.
        durationComboBox.setEnabled(enabled);
    }

    /**
     * Adds a value change listener for duration selection.
     * 
     * @param listener The listener to notify when the selected duration changes.
     */
    public void addDurationChangeListener(HasValue.ValueChangeListener<? super AbstractField.ComponentValueChangeEvent<ComboBox<LicenseDuration>, LicenseDuration>> listener) {
        // Listeners added here run after the internal one registered in the constructor, so
        // getSelectedDuration and getFinalPrice already reflect the new value.
        durationComboBox.addValueChangeListener(listener);
    }

    /**
     * Sets error message for validation.
     */
    public void setErrorMessage(String errorMessage) {
        durationComboBox.setErrorMessage(errorMessage);
        // A null or empty message also clears the invalid state.
        durationComboBox.setInvalid(errorMessage != null && !errorMessage.isEmpty());
    }

    /**
     * Clears any error state and message.
     */
    public void clearError() {
        // Invalid is cleared before the message, so no error text is ever shown on a valid field.
        durationComboBox.setInvalid(false);
        durationComboBox.setErrorMessage(null);
    }
}
