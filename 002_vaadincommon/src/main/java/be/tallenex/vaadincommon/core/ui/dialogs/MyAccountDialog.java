/*
 * Edits an Account's name, type, country and VAT number through a Binder that reads the account
 * when the dialog opens and writes it back only on save. Changes to country or VAT number re-run a
 * VIES check. The check shows its outcome in a status span and records it in vatValidated, which
 * saveAccount copies onto the account. The account type controls whether the VAT field is shown.
 * When the type is consumer, the VAT number is emptied in the form and nulled on save. A footer
 * button opens an account-scoped configuration dialog with the signed-in user's roles.
 */
package be.tallenex.vaadincommon.core.ui.dialogs;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountType;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.AccountService;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.ui.components.MessageDialog;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveDialog;
import be.tallenex.vaadincommon.core.ui.components.configuration.ConfigurationDialog;
import be.tallenex.vaadincommon.core.util.CountryUtil;
import be.tallenex.vaadincommon.core.vat.VatService;
import be.tallenex.vaadincommon.core.vat.ViesValidationResult;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Dialog for editing account information including country and VAT number.
 * The country is used for VAT calculations.
 */
public class MyAccountDialog extends ResponsiveDialog {

    /**
     * Because readBean/writeBean are used rather than setBean, edits reach this instance only in
     * saveAccount, so cancelling leaves it unchanged.
     */
    private final Account account;
    private final AccountService accountService;
    private final VatService vatService;
    private final ConfigurationService configurationService;
    private final ConfigurationEventBus configurationEventBus;
    /**
     * vatValidated is not bound. The VAT check below records it here, and save copies it to the account.
     */
    private final Binder<Account> binder = new Binder<>(Account.class);
    /** Result of the latest VAT check, or null when no check has decided it yet. */
    private Boolean vatValidated;

    private TextField nameField;
    private TextField vatNumberField;
    private ComboBox<String> countryCombo;
    private ComboBox<AccountType> accountTypeCombo;
    private Span validationStatusSpan;

    public MyAccountDialog(Account account,
                           AccountService accountService,
                           VatService vatService,
                           ConfigurationService configurationService,
                           ConfigurationEventBus configurationEventBus) {
        super(Translations.translate("myaccount.title", "My Account"));

        this.account = account;
        this.accountService = accountService;
        this.vatService = vatService;
        this.configurationService = configurationService;
        this.configurationEventBus = configurationEventBus;

        setContentWidth(600);

        initContent();
        initFooter();
    }

    private void initContent() {
        VerticalLayout content = new VerticalLayout();
        content.setPadding(true);
        content.setSpacing(true);

        FormLayout formLayout = new FormLayout();
        // A single responsive step from width "0" keeps the form at one column at every width.
        formLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1)
        );

        // Account name field
        nameField = new TextField(Translations.translate("myaccount.name", "Account Name"));
        nameField.setRequiredIndicatorVisible(true);
        nameField.setWidthFull();

        // Account type field
        accountTypeCombo = new ComboBox<>(Translations.translate("myaccount.account-type", "Account Type"));
        accountTypeCombo.setItems(AccountType.values());
        accountTypeCombo.setItemLabelGenerator(type ->
                Translations.translate("account.type." + type.name().toLowerCase(), type.name()));
        accountTypeCombo.setRequiredIndicatorVisible(true);
        accountTypeCombo.setWidthFull();
        // These listeners are registered before readBean, so loading values fires them too. An
        // account that already has a country and VAT number gets a VIES check as soon as the
        // dialog is built.
        accountTypeCombo.addValueChangeListener(e -> updateVatFieldsVisibility());

        // Country field (required)
        countryCombo = new ComboBox<>(Translations.translate("myaccount.country", "Country"));
        // Items are the country codes that CountryUtil keys its EU map by. The stored value is the
        // code, and the label is the resolved name.
        countryCombo.setItems(CountryUtil.getEUCountries().keySet());
        countryCombo.setItemLabelGenerator(CountryUtil::getCountryName);
        countryCombo.setRequiredIndicatorVisible(true);
        countryCombo.setWidthFull();
        // VIES validity depends on both number and country, so a country change re-runs the check.
        countryCombo.addValueChangeListener(e -> validateVatNumber());

        // VAT Number field
        vatNumberField = new TextField(Translations.translate("myaccount.vat-number", "VAT Number"));
        vatNumberField.setWidthFull();
        vatNumberField.setPlaceholder(Translations.translate("myaccount.vat-number-placeholder", "e.g., BE0123456789"));
        // With the default value-change mode the check runs when the field's change is committed,
        // not on each keystroke.
        vatNumberField.addValueChangeListener(e -> validateVatNumber());

        // Validation status
        validationStatusSpan = new Span();
        validationStatusSpan.getStyle().set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");

        formLayout.add(nameField,accountTypeCombo,countryCombo, vatNumberField );

        // Info section
        Div infoSection = new Div();
        infoSection.getStyle()
                .set("background-color", "color-mix(in srgb, var(--vaadin-text-color) 5%, transparent)")
                .set("border-radius", "var(--vaadin-radius-m)")
                .set("padding", "1rem")
                .set("margin-top", "1rem");

        Span infoText = new Span(Translations.translate("myaccount.info",
                "This information is used for invoicing and VAT calculations. For business accounts, please provide a valid VAT number."));
        infoText.getStyle()
                .set("display", "block")
                .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))")
                .set("color", "var(--vaadin-text-color-secondary)");
        infoSection.add(infoText);

        content.add(formLayout, validationStatusSpan, infoSection);
        setContent(content);

        // Bind fields
        binder.forField(nameField)
                .asRequired(Translations.translate("validation.required", "This field is required"))
                .bind(Account::getName, Account::setName);
        binder.forField(accountTypeCombo)
                .asRequired(Translations.translate("validation.required", "This field is required"))
                .bind(Account::getAccountType, Account::setAccountType);
        binder.forField(countryCombo)
                .asRequired(Translations.translate("validation.required", "This field is required"))
                .bind(Account::getCountry, Account::setCountry);
        binder.forField(vatNumberField)
                .bind(Account::getVatNumber, Account::setVatNumber);

        // Load current values
        binder.readBean(account);

        // Set initial visibility based on current account type
        updateVatFieldsVisibility();
    }

    private void initFooter() {
        Button cancelButton = new Button(Translations.translate("common.cancel", "Cancel"));
        cancelButton.addClickListener(e -> close());

        Button saveButton = new Button(Translations.translate("common.save", "Save"));
        saveButton.addThemeVariants(ButtonVariant.PRIMARY);
        saveButton.addClickListener(e -> saveAccount());

        Button configurationButton = new Button(Translations.translate("config.menu.configuration"), LineAwesomeIcon.COG_SOLID.create(),
                e -> openConfigurationDialog());
        configurationButton.addThemeVariants(ButtonVariant.TERTIARY);
        addLeftFooterComponent(configurationButton);
        addRightFooterComponent(cancelButton);
        addRightFooterComponent(saveButton);
    }

    private void openConfigurationDialog() {
        // An account without an id has no stored context to load, so the button then does nothing.
        if (account == null || account.getId() == null) {
            return;
        }
        // The loaded context supplies the entities and context account, and "ACCOUNT" is passed as
        // the dialog's scope.
        var context = configurationService.loadAccountContext(account.getId());
        var dialog = new ConfigurationDialog(
                configurationService, configurationEventBus,
                "ACCOUNT",
                context.entities(),
                context.contextAccount(),
                currentUserRoles()
        );
        dialog.open();
    }

    /**
     * Keeps only authorities prefixed "ROLE_" and strips the prefix: "ROLE_ADMIN" becomes "ADMIN",
     * and "SCOPE_read" is dropped. With no authentication the list is empty.
     */
    private static java.util.List<String> currentUserRoles() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) {
            return java.util.List.of();
        }
        return auth.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .filter(a -> a != null && a.startsWith("ROLE_"))
                .map(a -> a.substring("ROLE_".length()))
                .toList();
    }

    private void updateVatFieldsVisibility() {
        AccountType type = accountTypeCombo.getValue();
        // A null type, with nothing chosen, counts as non-consumer, so the VAT field stays
        // visible.
        boolean isConsumer = type == AccountType.CONSUMER;

        vatNumberField.setVisible(!isConsumer);
        vatNumberField.setRequiredIndicatorVisible(!isConsumer);

        // Clear validation status if consumer type selected
        if (isConsumer) {
            // Emptying the field fires its listener. validateVatNumber then sees a consumer, hides
            // the span and sets vatValidated to false.
            vatNumberField.setValue("");
            validationStatusSpan.setText("");
            validationStatusSpan.setVisible(false);
        } else {
            // The span is shown even while empty so a later check result appears in place.
            validationStatusSpan.setVisible(true);
        }
    }

    private void validateVatNumber() {
        String vatNumber = vatNumberField.getValue();
        String country = countryCombo.getValue();
        AccountType type = accountTypeCombo.getValue();

        // Don't validate if consumer type or empty fields
        if (type == AccountType.CONSUMER || vatNumber == null || vatNumber.trim().isEmpty()) {
            validationStatusSpan.setText("");
            validationStatusSpan.setVisible(false);
            vatValidated = false;
            return;
        }

        // Without a country the span and vatValidated keep their previous values. The binder's
        // required check on country still blocks saving.
        if (country == null || country.trim().isEmpty()) {
            return;
        }

        // Validate using VIES
        try {
            // Runs inside the value-change handler, so the UI waits for this call to return.
            ViesValidationResult result = vatService.validateVatNumberVIESDetailed(vatNumber, country);

            // Only a valid result sets vatValidated to true. A service error and an invalid number
            // both record false and differ only in symbol, colour and fallback text.
            if (result.isValid()) {
                validationStatusSpan.setText("✓ " + Translations.translate("myaccount.vat-valid", "VAT number is valid"));
                validationStatusSpan.getStyle().set("color", "var(--aura-green-text, var(--lumo-success-text-color))");
                // Kept in the dialog, not through the binder, and copied to the account on save.
                vatValidated = true;
            } else if (result.isServiceError()) {
                // Service error - use detailed error message from VAT service
                String errorMsg = result.getErrorMessage() != null ?
                    result.getErrorMessage() :
                    Translations.translate("myaccount.vat-service-unavailable",
                        "VAT validation service is currently unavailable. Please try again later.");

                validationStatusSpan.setText("⚠ " + errorMsg);
                validationStatusSpan.getStyle().set("color", "var(--aura-orange-text, var(--lumo-warning-text-color))");
                vatValidated = false;
            } else {
                // Invalid VAT - use detailed error message from VAT service
                String errorMsg = result.getErrorMessage() != null ?
                    result.getErrorMessage() :
                    Translations.translate("myaccount.vat-invalid", "VAT number is invalid");

                validationStatusSpan.setText("✗ " + errorMsg);
                validationStatusSpan.getStyle().set("color", "var(--aura-red-text, var(--lumo-error-text-color))");
                vatValidated = false;
            }
            validationStatusSpan.setVisible(true);
        } catch (Exception e) {
            // Unexpected exception during validation
            validationStatusSpan.setText("⚠ " + Translations.translate("myaccount.vat-check-failed",
                "Could not validate VAT number. Please check the format."));
            validationStatusSpan.getStyle().set("color", "var(--aura-orange-text, var(--lumo-warning-text-color))");
            validationStatusSpan.setVisible(true);
            vatValidated = false;
        }
    }

    private void saveAccount() {
        // Runs the required checks first. writeBean validates again and throws if the form is
        // invalid, and that lands in the catch below.
        if (binder.validate().isOk()) {
            try {
                binder.writeBean(account);
                // A null flag means no check has decided anything since opening, so the account
                // keeps the flag it was loaded with.
                if (vatValidated != null) {
                    account.setVatValidated(vatValidated);
                }

                // Clear VAT number if account type is CONSUMER
                if (account.getAccountType() == AccountType.CONSUMER) {
                    account.setVatNumber(null);
                    account.setVatValidated(false);
                }

                // If save throws, the in-memory account already holds the written form values
                // while the dialog stays open with the error.
                accountService.save(account);

                MessageDialog.showSuccess(
                        Translations.translate("myaccount.save-success-title", "Saved"),
                        Translations.translate("myaccount.save-success", "Your account information has been updated successfully.")
                );

                close();
            } catch (Exception e) {
                MessageDialog.showError(
                        Translations.translate("myaccount.save-error-title", "Error"),
                        Translations.translate("myaccount.save-error", "Failed to save account information: ") + e.getMessage()
                );
            }
        } else {
            MessageDialog.showError(
                    Translations.translate("validation.error-title", "Validation Error"),
                    Translations.translate("validation.error-message", "Please correct the errors in the form.")
            );
        }
    }
}
