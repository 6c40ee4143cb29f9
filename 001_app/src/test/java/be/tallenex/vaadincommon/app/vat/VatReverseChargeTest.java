/*
 * Runs the VAT service in a Spring context from AppTestBase. Two VIES checks, one passing and one
 * rejected without a service error, are each turned into a business account by business. Both
 * accounts are priced at 100.00 net through calculateVat, and the outcome is read as a VAT reason
 * string, a VAT amount and a gross price.
 */
package be.tallenex.vaadincommon.app.vat;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.AppTestBase;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountType;
import be.tallenex.vaadincommon.core.vat.VatCalculationResult;
import be.tallenex.vaadincommon.core.vat.VatService;
import be.tallenex.vaadincommon.core.vat.ViesValidationResult;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A business VAT number checked through VIES (the stand-in, whose rule is the
 * mod-97 check digits) gives reverse charge in another EU country, and EU VAT when VIES rejects it.
 */
class VatReverseChargeTest extends AppTestBase {

    @Autowired
    VatService vatService;

    @Test
    void viesValidBusinessNumberInAnotherEuCountryGivesReverseCharge() {
        // The input is lower case with spaces, yet the company name asserted below carries the
        // compact upper-case number, so the check normalises what it is given.
        ViesValidationResult valid = vatService.validateVatNumberVIESDetailed("nl 1234 5678 94", "NL");
        // Differs from the valid number only in its final digit, which makes the check fail.
        ViesValidationResult rejected = vatService.validateVatNumberVIESDetailed("NL1234567895", "NL");

        assertThat(valid.isValid()).isTrue();
        assertThat(valid.getCompanyName()).isEqualTo("Stand-in company NL1234567894");
        assertThat(rejected.isValid()).isFalse();
        assertThat(rejected.isServiceError()).isFalse();

        VatCalculationResult reverseCharge = vatService.calculateVat(business("NL", valid), new BigDecimal("100.00"));
        assertThat(reverseCharge.getVatReason()).isEqualTo("B2B_REVERSE_CHARGE");
        // Under reverse charge no VAT is added, so 100.00 net stays 100.00 gross.
        assertThat(reverseCharge.getVatAmount()).isEqualByComparingTo("0");
        assertThat(reverseCharge.getPriceInclVat()).isEqualByComparingTo("100.00");

        VatCalculationResult euVat = vatService.calculateVat(business("NL", rejected), new BigDecimal("100.00"));
        assertThat(euVat.getVatReason()).isEqualTo("B2C_EU");
        // 121.00 gross means 21.00 of VAT on 100.00 net, charged because this account's number was
        // not validated.
        assertThat(euVat.getPriceInclVat()).isEqualByComparingTo("121.00");
    }

    /** A business account whose VAT number was checked, as the account dialogs store it. */
    private static Account business(String country, ViesValidationResult check) {
        Account account = new Account();
        account.setAccountType(AccountType.BUSINESS);
        account.setCountry(country);
        // Country code and number are joined from the check result, not from the typed input.
        account.setVatNumber(check.getCountryCode() + check.getVatNumber());
        // Of the whole check result, calculateVat sees only this flag. The rejected number gives
        // false, so no reverse charge applies.
        account.setVatValidated(check.isValid());
        return account;
    }
}
