package be.tallenex.vaadincommon.core.vat;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Result object containing VAT calculation details.
 * Used to pass VAT information from the calculation service to other components.
 */
@Getter
@Setter
@AllArgsConstructor
public class VatCalculationResult {

    /**
     * Price excluding VAT (net price)
     */
    private BigDecimal priceExVat;

    /**
     * VAT rate as percentage (e.g., 21 for 21%)
     */
    private BigDecimal vatRate;

    /**
     * VAT amount
     */
    private BigDecimal vatAmount;

    /**
     * Price including VAT (gross price)
     */
    private BigDecimal priceInclVat;

    /**
     * Customer country code (ISO 3166-1 alpha-2)
     */
    private String vatCountry;

    /**
     * Reason for VAT treatment (B2B_REVERSE_CHARGE, B2C_EU, DOMESTIC, NON_EU, etc.)
     */
    private String vatReason;

    /**
     * Check if VAT is applicable (vat amount > 0)
     */
    public boolean hasVat() {
        // A null amount counts as no VAT. compareTo ignores scale, so 0.00 also counts as no VAT.
        return vatAmount != null && vatAmount.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Check if this is a reverse charge transaction
     */
    public boolean isReverseCharge() {
        // The constant is compared first, so a null reason gives false instead of throwing.
        return "B2B_REVERSE_CHARGE".equals(vatReason);
    }
}
