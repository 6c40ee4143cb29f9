package be.tallenex.vaadincommon.core.vat;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Service for EU VAT calculations.
 * Provides standard EU VAT rates and has operations for determining VAT treatment.
 * Delegates VAT number validation to ViesValidationService.
 *
 * VAT calculation rules:
 * - B2B transactions (with valid VAT) from another EU country: Reverse charge (0% VAT)
 * - B2C transactions (no valid VAT): VAT based on customer country
 * - Non-EU customers: No VAT (0%)
 * - Same country as seller: Domestic VAT rate
 */
@Service
public class VatService {

    private static final Logger logger = LoggerFactory.getLogger(VatService.class);

    @Value("${vat.enabled:true}")
    private boolean vatEnabled;

    @Value("${vat.default-country:BE}")
    private String defaultCountry;

    /**
     * Country of the seller (business). Used to determine domestic vs. international VAT.
     */
    @Value("${vat.seller-country:${vat.default-country:BE}}")
    private String sellerCountry;

    private final ViesValidationService viesValidationService;

    public VatService(ViesValidationService viesValidationService) {
        this.viesValidationService = viesValidationService;
    }

    // EU VAT rates by country (standard rates)
    private static final Map<String, BigDecimal> EU_VAT_RATES = Map.ofEntries(
            Map.entry("AT", new BigDecimal("20")), // Austria
            Map.entry("BE", new BigDecimal("21")), // Belgium
            Map.entry("BG", new BigDecimal("20")), // Bulgaria
            Map.entry("CY", new BigDecimal("19")), // Cyprus
            Map.entry("CZ", new BigDecimal("21")), // Czech Republic
            Map.entry("DE", new BigDecimal("19")), // Germany
            Map.entry("DK", new BigDecimal("25")), // Denmark
            Map.entry("EE", new BigDecimal("22")), // Estonia
            Map.entry("ES", new BigDecimal("21")), // Spain
            Map.entry("FI", new BigDecimal("25.5")), // Finland
            Map.entry("FR", new BigDecimal("20")), // France
            Map.entry("GR", new BigDecimal("24")), // Greece
            Map.entry("HR", new BigDecimal("25")), // Croatia
            Map.entry("HU", new BigDecimal("27")), // Hungary
            Map.entry("IE", new BigDecimal("23")), // Ireland
            Map.entry("IT", new BigDecimal("22")), // Italy
            Map.entry("LT", new BigDecimal("21")), // Lithuania
            Map.entry("LU", new BigDecimal("17")), // Luxembourg
            Map.entry("LV", new BigDecimal("21")), // Latvia
            Map.entry("MT", new BigDecimal("18")), // Malta
            Map.entry("NL", new BigDecimal("21")), // Netherlands
            Map.entry("PL", new BigDecimal("23")), // Poland
            Map.entry("PT", new BigDecimal("23")), // Portugal
            Map.entry("RO", new BigDecimal("19")), // Romania
            Map.entry("SE", new BigDecimal("25")), // Sweden
            Map.entry("SI", new BigDecimal("22")), // Slovenia
            Map.entry("SK", new BigDecimal("20"))  // Slovakia
    );

    // EU member states (same as VAT rates keys)
    public static final Set<String> EU_COUNTRIES = EU_VAT_RATES.keySet();

    /**
     * Calculate VAT for an account and price.
     * Determines the appropriate VAT treatment based on:
     * - Whether the account is a Business account with valid VAT number
     * - The account's country (or default country if not set)
     * - Whether the country is EU or non-EU
     *
     * @param account The account making the purchase
     * @param priceExVat The price excluding VAT
     * @return VatCalculationResult with calculation details
     */
    public VatCalculationResult calculateVat(Account account, BigDecimal priceExVat) {
        // VAT disabled - return zero VAT
        if (!vatEnabled) {
            logger.debug("VAT calculation disabled");
            // The check on vatEnabled comes before the null checks. A null price therefore passes
            // through unchanged when VAT is off.
            return createNoVatResult(priceExVat, defaultCountry, "VAT_DISABLED");
        }

        // Null checks
        if (account == null || priceExVat == null) {
            logger.warn("Account or price is null");
            // A null price becomes zero. The result uses the default country, not the account's.
            return createNoVatResult(priceExVat != null ? priceExVat : BigDecimal.ZERO, defaultCountry, "INVALID_INPUT");
        }

        // Get customer country (default to domestic country if not set)
        String country = account.getCountry() != null ? account.getCountry().toUpperCase() : defaultCountry;

        // B2B transaction with valid VAT number from non-domestic EU country: Reverse charge
        if (isValidBusinessAccount(account) && !country.equalsIgnoreCase(sellerCountry) && isEUCountry(country)) {
            // EU membership comes from ViesValidationService, not from the rate table.
            logger.debug("B2B reverse charge for account {}, country {}", account.getId(), country);
            return createNoVatResult(priceExVat, country, "B2B_REVERSE_CHARGE");
        }

        // B2C or personal account in EU: Apply VAT based on customer country
        if (isEUCountry(country)) {
            // A country counted as EU but absent from the table gets the default country's rate.
            // This relies on defaultCountry being a key in the table.
            BigDecimal vatRate = EU_VAT_RATES.getOrDefault(country, EU_VAT_RATES.get(defaultCountry));
            // Only the VAT amount is rounded. For example, 99.99 at 21% gives 20.9979, rounded to
            // 21.00, for a total of 120.99.
            BigDecimal vatAmount = calculateVatAmount(priceExVat, vatRate);
            BigDecimal priceInclVat = priceExVat.add(vatAmount);

            // The country is compared case-insensitively with the seller country.
            String reason = country.equalsIgnoreCase(sellerCountry) ? "DOMESTIC" : "B2C_EU";

            logger.debug("{} VAT {}% for account {}, country {}", reason, vatRate, account.getId(), country);

            return new VatCalculationResult(
                    priceExVat,
                    vatRate,
                    vatAmount,
                    priceInclVat,
                    country,
                    reason
            );
        }

        // Non-EU customer: No VAT
        logger.debug("Non-EU customer, no VAT for account {}, country {}", account.getId(), country);
        // Any code not recognised as EU lands here, including unknown codes.
        return createNoVatResult(priceExVat, country, "NON_EU");
    }

    /**
     * Calculate VAT amount.
     *
     * @param priceExVat Price excluding VAT
     * @param vatRate VAT rate as percentage (e.g., 21 for 21%)
     * @return VAT amount rounded to 2 decimal places
     */
    private BigDecimal calculateVatAmount(BigDecimal priceExVat, BigDecimal vatRate) {
        return priceExVat
                .multiply(vatRate)
                .divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
    }

    /**
     * Create a VatCalculationResult with no VAT.
     *
     * @param priceExVat Price excluding VAT (which is also the total price)
     * @param country Customer country code
     * @param reason Reason for no VAT
     * @return VatCalculationResult with zero VAT
     */
    private VatCalculationResult createNoVatResult(BigDecimal priceExVat, String country, String reason) {
        // The rate is also zero for reverse charge. The total is the same value as the net price.
        return new VatCalculationResult(
                priceExVat,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                priceExVat,
                country,
                reason
        );
    }

    /**
     * Check if account is a valid business account for reverse charge.
     * Requires:
     * - AccountType.BUSINESS
     * - VAT number is present
     * - VAT number has been validated
     *
     * @param account The account to check
     * @return true if account qualifies for B2B reverse charge
     */
    private boolean isValidBusinessAccount(Account account) {
        if (account.getAccountType() != AccountType.BUSINESS) {
            return false;
        }

        // Must have VAT number
        String vatNumber = account.getVatNumber();
        // A VAT number made only of whitespace counts as missing.
        if (vatNumber == null || vatNumber.trim().isEmpty()) {
            return false;
        }

        // Must be validated
        return account.isVatValidated();
    }

    /**
     * Check if a country code is an EU member state.
     *
     * @param countryCode ISO 3166-1 alpha-2 country code
     * @return true if country is EU member state
     */
    public boolean isEUCountry(String countryCode) {
        return viesValidationService.isEUCountry(countryCode);
    }

    /**
     * Get VAT rate for a country.
     *
     * @param countryCode ISO 3166-1 alpha-2 country code
     * @return VAT rate as percentage, or 0 if country is not in EU
     */
    public BigDecimal getVatRate(String countryCode) {
        if (countryCode == null) {
            return BigDecimal.ZERO;
        }
        // The input is uppercased before lookup. Codes missing from the table, EU or not, return
        // zero.
        return EU_VAT_RATES.getOrDefault(countryCode.toUpperCase(), BigDecimal.ZERO);
    }

    /**
     * Validate VAT number format based on country-specific rules.
     * Delegates to ViesValidationService.
     *
     * @param vatNumber The VAT number to validate
     * @param countryCode The country code (ISO 3166-1 alpha-2)
     * @return true if VAT number format is valid for the given country
     */
    public boolean validateVatNumberFormat(String vatNumber, String countryCode) {
        return viesValidationService.validateVatNumberFormat(vatNumber, countryCode);
    }

    /**
     * Validate VAT number using VIES (VAT Information Exchange System) API.
     * Delegates to ViesValidationService.
     *
     * @param vatNumber The VAT number to validate
     * @param countryCode The country code (ISO 3166-1 alpha-2)
     * @return true if VAT number is valid according to VIES, false otherwise
     */
    public boolean validateVatNumberVIES(String vatNumber, String countryCode) {
        return viesValidationService.validateVatNumberVIES(vatNumber, countryCode);
    }

    /**
     * Validate VAT number using VIES API with detailed result including company information.
     * Delegates to ViesValidationService.
     *
     * @param vatNumber The VAT number to validate
     * @param countryCode The country code (ISO 3166-1 alpha-2)
     * @return ViesValidationResult with validation status, company info, or error message
     */
    public ViesValidationResult validateVatNumberVIESDetailed(String vatNumber, String countryCode) {
        return viesValidationService.validateVatNumberVIESDetailed(vatNumber, countryCode);
    }
}
