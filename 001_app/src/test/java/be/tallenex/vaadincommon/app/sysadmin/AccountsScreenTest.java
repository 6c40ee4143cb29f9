/*
 * Tests the system administrator's account list and account editor without a browser. It sets and
 * reads the editor's private fields through reflection, then reads back what the repository saved.
 * Before each test the validation service's private flag is flipped to format-only, and afterward
 * it is set back on for the other tests in the same context. The parameterised test calls
 * VatService directly to show which strings pass the format check for Belgium.
 */
package be.tallenex.vaadincommon.app.sysadmin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountType;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.vat.VatService;
import be.tallenex.vaadincommon.core.vat.ViesValidationResult;
import be.tallenex.vaadincommon.core.vat.ViesValidationService;
import be.tallenex.vaadincommon.core.views.sysadmin.accounts.AccountEditorView;
import be.tallenex.vaadincommon.core.views.sysadmin.accounts.AccountsView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The system administrator's accounts screen — the list, and editing an account's
 * country, type and VAT number with the format check (vat.vies-validation-enabled=false, the
 * programs' default; the test settings turn it on for the VIES stand-in, so it is off here).
 */
class AccountsScreenTest extends SysAdminBrowserlessBase {

    @Autowired
    VatService vatService;
    @Autowired
    ViesValidationService viesValidationService;

    @BeforeEach
    void formatCheckOnly() {
        // This changes the flag on the shared Spring bean, so it holds for every later test until
        // the after-each method resets it.
        ReflectionTestUtils.setField(viesValidationService, "viesValidationEnabled", false);
    }

    @AfterEach
    void viesBackOn() {
        ReflectionTestUtils.setField(viesValidationService, "viesValidationEnabled", true);
    }

    private Account newAccount() {
        Account account = new Account();
        // The unique suffix keeps names apart from the accounts other tests have saved.
        account.setName("acc-" + unique());
        return accountRepository.save(account);
    }

    private AccountEditorView openEditor(Account account) {
        // Routing to the account's UUID opens AccountsView with that account in the editor; the
        // editor is then read from the view's layout.
        UI.getCurrent().navigate(AccountsView.ACCOUNTS_ROUTE_TEMPLATE + "/" + account.getUuid());
        return ((AccountsView) getCurrentView()).getLayout().getEditorView();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(AccountEditorView editor, String name) {
        // The cast is unchecked: the caller's target type chooses T, and a wrong type only fails
        // with ClassCastException where the value is used.
        return (T) ReflectionTestUtils.getField(editor, name);
    }

    @Test
    void systemAdminListsAccountsAndSavesABusinessAccountWithAValidVatNumber() {
        Account account = newAccount();
        AccountEditorView editor = openEditor(account);

        ResponsiveGrid<Account> grid = $(ResponsiveGrid.class).first();
        // The grid shows as many rows as the repository holds accounts, so the list is neither
        // filtered nor paged.
        assertThat(test(grid).size()).isEqualTo(accountRepository.findAll().size());

        this.<ComboBox<String>>field(editor, "countryField").setValue("NL");
        this.<ComboBox<AccountType>>field(editor, "accountTypeField").setValue(AccountType.BUSINESS);
        // Lower case and spaces still pass the check (✓), but as the assertions below show, the
        // number is saved exactly as typed.
        test(this.<TextField>field(editor, "vatNumberField")).setValue("nl 1234 5678 9B01");
        assertThat(this.<Span>field(editor, "validationStatusSpan").getText()).startsWith("✓");
        assertThat(this.<Checkbox>field(editor, "vatValidatedField").getValue()).isTrue();
        test(editor.getSave()).click();

        Account saved = accountRepository.findById(account.getId()).orElseThrow();
        assertThat(saved.getCountry()).isEqualTo("NL");
        assertThat(saved.getAccountType()).isEqualTo(AccountType.BUSINESS);
        assertThat(saved.getVatNumber()).isEqualTo("nl 1234 5678 9B01");
        assertThat(saved.isVatValidated()).isTrue();
    }

    @Test
    void editorRechecksTheVatNumberOnCountryChangeClearsItForConsumersAndRefusesABlankName() {
        Account account = newAccount();
        AccountEditorView editor = openEditor(account);
        ComboBox<String> country = field(editor, "countryField");
        ComboBox<AccountType> type = field(editor, "accountTypeField");
        TextField vat = field(editor, "vatNumberField");
        Checkbox validated = field(editor, "vatValidatedField");

        country.setValue("BE");
        type.setValue(AccountType.BUSINESS);
        // A Belgian number with country BE passes the check and ticks the validated box.
        test(vat).setValue("BE0123456789");
        assertThat(validated.getValue()).isTrue();
        // Changing the country re-runs the check against DE; the BE number then fails (✗) and the
        // validated box is cleared.
        country.setValue("DE");
        assertThat(this.<Span>field(editor, "validationStatusSpan").getText()).startsWith("✗");
        assertThat(validated.getValue()).isFalse();

        // For a consumer the VAT field is hidden and emptied, so no number is kept.
        type.setValue(AccountType.CONSUMER);
        assertThat(vat.isVisible()).isFalse();
        assertThat(vat.getValue()).isEmpty();

        // A name of spaces only is refused: after the save click the stored name is still the
        // original one.
        test(this.<TextField>field(editor, "nameField")).setValue("   ");
        test(editor.getSave()).click();
        assertThat(accountRepository.findById(account.getId()).orElseThrow().getName()).isEqualTo(account.getName());
    }

    /**
     * Each row is a number, a country and the expected result. Spaces and lower case pass; a
     * missing prefix, another country's prefix, too few digits (BE0123 has four), too many
     * (thirteen) and letters all fail.
     */
    @ParameterizedTest
    @CsvSource({
            "BE0123456789, BE, true",
            "be 0123 456 789, BE, true",
            "0123456789, BE, false",
            "NL123456789B01, BE, false",
            "BE0123, BE, false",
            "BE0123456789012, BE, false",
            "BEABCDEFGHIJ, BE, false",
    })
    void vatNumberFormatCheckWithoutVies(String vatNumber, String country, boolean valid) {
        ViesValidationResult result = vatService.validateVatNumberVIESDetailed(vatNumber, country);
        assertThat(result.isValid()).isEqualTo(valid);
        // With VIES off only the format is judged, so no case may report a service error.
        assertThat(result.isServiceError()).isFalse();
    }
}
