/*
 * Provides an administrator's editor for an Account: a form with name, read-only creator, country,
 * account type, VAT number and a read-only VAT-validated flag, plus a list of the account's
 * licenses when the license feature is on. setAccountValue fills the fields from an account, sets
 * VAT field visibility, shows the configuration menu item only for accounts with an ID and then
 * calls resetDirty. Changing the country or VAT number runs a VIES check through VatService, which
 * sets a coloured status line and the validated flag; switching to a consumer type clears the VAT
 * data. The add, edit and delete paths for licenses all end by calling refreshLicensesDisplay,
 * which rebuilds the license cards from LicenseService. Only the add path also runs an optional
 * external callback.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.accounts;

import be.tallenex.vaadincommon.core.config.FeatureConfig;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationContext;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountType;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseDurationRepository;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaDimension;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.configuration.ConfigurationDialog;
import be.tallenex.vaadincommon.core.util.CountryUtil;
import be.tallenex.vaadincommon.core.vat.VatService;
import be.tallenex.vaadincommon.core.vat.ViesValidationResult;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.vaadin.lineawesome.LineAwesomeIcon;

public class AccountEditorView extends EditorView<Account> {
    @PropertyId("name")
    private TextField nameField;
    /**
     * Shows the creator's username and is read-only, so it is display-only.
     */
    private TextField createdByField;
    @PropertyId("country")
    private ComboBox<String> countryField;
    @PropertyId("accountType")
    private ComboBox<AccountType> accountTypeField;
    @PropertyId("vatNumber")
    private TextField vatNumberField;
    @PropertyId("vatValidated")
    private Checkbox vatValidatedField;
    /**
     * Holds the VAT check result as a symbol plus message, coloured green, orange or red; it is
     * hidden for consumers and blank VAT numbers.
     */
    private Span validationStatusSpan;
    /**
     * Stays null when the license feature is disabled, and refreshLicensesDisplay returns early in
     * that case.
     */
    private VerticalLayout licensesSection;

    private final LicenseService licenseService;
    private final SubscriptionConfigurationService subscriptionConfigurationService;
    private final LicenseDurationRepository licenseDurationRepository;
    private final VatService vatService;
    private final FeatureConfig featureConfig;
    private final ConfigurationService configurationService;
    private final ConfigurationEventBus configurationEventBus;
    /**
     * Hidden until setAccountValue receives an account that has an ID.
     */
    private MenuItem configurationMenuItem;

    /**
     * Optional, and run only after a license is added, not after an edit or a delete.
     */
    private Runnable onLicenseAddedCallback;

    public AccountEditorView(LicenseService licenseService,
            SubscriptionConfigurationService subscriptionConfigurationService,
            LicenseDurationRepository licenseDurationRepository,
            VatService vatService,
            FeatureConfig featureConfig,
            ConfigurationService configurationService,
            ConfigurationEventBus configurationEventBus) {
        super(Account.class, true);
        this.licenseService = licenseService;
        this.subscriptionConfigurationService = subscriptionConfigurationService;
        this.licenseDurationRepository = licenseDurationRepository;
        this.vatService = vatService;
        this.featureConfig = featureConfig;
        this.configurationService = configurationService;
        this.configurationEventBus = configurationEventBus;

        // Every service field is assigned before init() runs; configurationMenuItem is only set
        // after init() returns, which is why setAccountValue checks it for null.
        init();

        // Configuration menu item, visible only when the bean has an ID
        configurationMenuItem = addMoreMenuItem(
                Translations.translate("config.menu.configuration"),
                LineAwesomeIcon.COG_SOLID.create(),
                (ComponentEventListener<ClickEvent<MenuItem>> & java.io.Serializable) event -> openConfigurationDialog()
        );
        configurationMenuItem.setVisible(false);
    }

    /**
     * Does nothing for a missing or unsaved account; otherwise it loads that account's
     * configuration context by ID and opens a dialog scoped to "ACCOUNT" with the context's
     * entities, its account and the caller's roles.
     */
    private void openConfigurationDialog() {
        Account account = getBean();
        if (account == null || account.getId() == null) return;
        ConfigurationContext context = configurationService.loadAccountContext(account.getId());
        ConfigurationDialog dialog = new ConfigurationDialog(
                configurationService,
                configurationEventBus,
                "ACCOUNT",
                context.entities(),
                context.contextAccount(),
                currentUserRoles()
        );
        dialog.open();
    }

    /**
     * Reads the authentication of the current security context; with none it returns an empty
     * list; otherwise it keeps only authorities that start with "ROLE_" and strips that prefix, so
     * "ROLE_ADMIN" becomes "ADMIN" and "SCOPE_read" or a null authority is dropped.
     */
    private static List<String> currentUserRoles() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) return List.of();
        return auth.getAuthorities().stream()
                .map(a -> a.getAuthority())
                .filter(a -> a != null && a.startsWith("ROLE_"))
                .map(a -> a.substring("ROLE_".length()))
                .toList();
    }

    /**
     * Holds a single callback; a later call replaces the earlier one, and null turns it off.
     */
    public void setOnLicenseAddedCallback(Runnable callback) {
        this.onLicenseAddedCallback = callback;
    }

    /**
     * Builds the form fields, wires their listeners and, only when the license feature is enabled,
     * adds the licenses section and its add button below a divider.
     */
    @Override
    protected Component createFormLayout() {
        FormLayout formLayout = new FormLayout();
        // Below 500px the form has one column and from 500px it has two, so any item given a
        // colspan of 2 fills the full width.
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2));

        nameField = new TextField(Translations.translate("account.field.name", "Account Name"));
        createdByField = new TextField(Translations.translate("account.field.created-by", "Created By"));
        createdByField.setReadOnly(true);

        countryField = new ComboBox<>(Translations.translate("account.country", "Country"));
        // The choices are the keys of the EU country map, and each is shown through
        // CountryUtil.getCountryName.
        countryField.setItems(CountryUtil.getEUCountries().keySet());
        countryField.setItemLabelGenerator(CountryUtil::getCountryName);
        // A country change checks the VAT number again against the new country.
        countryField.addValueChangeListener(event -> validateVatNumber());

        accountTypeField = new ComboBox<>(Translations.translate("account.account-type", "Account Type"));
        accountTypeField.setItems(AccountType.values());
        // Each label comes from the key "account-type." plus the lowercased enum name and falls
        // back to the raw name, so CONSUMER looks up "account-type.consumer".
        accountTypeField.setItemLabelGenerator(type ->
                Translations.translate("account-type." + type.name().toLowerCase(), type.name()));
        // Any type change shows or hides the VAT fields; choosing CONSUMER also wipes the VAT
        // number and the validated flag.
        accountTypeField.addValueChangeListener(event ->
                updateVatFieldsVisibility());

        vatNumberField = new TextField(Translations.translate("account.vat-number", "VAT Number"));
        vatNumberField.setPlaceholder("BE0123456789");
        vatNumberField.setHelperText("VAT number for business accounts");
        // Every value change starts a new check; for a consumer or a blank number the check only
        // clears the status.
        vatNumberField.addValueChangeListener(event -> validateVatNumber());

        vatValidatedField = new Checkbox(Translations.translate("account.vat-validated"));
        vatValidatedField.setHelperText("Whether the VAT number has been validated");
        // Read-only; set by the VIES validation
        vatValidatedField.setReadOnly(true);

        validationStatusSpan = new Span();
        validationStatusSpan.getStyle().set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");

        // The name spans both columns, which pushes the read-only creator field onto the next row.
        formLayout.add(nameField, createdByField);
        formLayout.setColspan(nameField, 2);

        // VAT Information section
        H3 vatHeader = new H3(Translations.translate("account.vat-information"));
        vatHeader.getStyle().set("margin-top", "1rem");
        formLayout.add(vatHeader);
        formLayout.setColspan(vatHeader, 2);

        // Country and account type share a row, VAT number and the validated checkbox share the
        // next, and the status line takes the full width below them.
        formLayout.add(countryField, accountTypeField);
        formLayout.add(vatNumberField, vatValidatedField);
        formLayout.add(validationStatusSpan);
        formLayout.setColspan(validationStatusSpan, 2);

        VerticalLayout mainLayout = new VerticalLayout(formLayout, new Hr());
        mainLayout.setPadding(false);
        mainLayout.setSpacing(true);

        // Licenses section (only when license feature is enabled)
        if (featureConfig.getLicense().isEnabled()) {
            // The section starts with only its H3 header; refreshLicensesDisplay removes every
            // child that is not an H3, so the header survives each refresh.
            licensesSection = new VerticalLayout();
            licensesSection.setPadding(false);
            licensesSection.setSpacing(true);

            H3 licensesHeader = new H3(Translations.translate("account.licenses.title"));
            licensesSection.add(licensesHeader);

            Button addLicenseButton = new Button(Translations.translate("account.add-license.button"));
            addLicenseButton.addThemeVariants(ButtonVariant.PRIMARY);
            addLicenseButton.addClickListener(event -> openAddLicenseDialog());

            // The add button sits outside licensesSection, so a refresh never removes it.
            mainLayout.add(licensesSection, addLicenseButton);
        }

        return mainLayout;
    }

    /**
     * Passes null as the license, where the edit path passes an existing one; the completion
     * callback reads getBean() again when it runs, refreshes the cards and then runs
     * onLicenseAddedCallback if one is set.
     */
    private void openAddLicenseDialog() {
        AdminLicenseDialog dialog = new AdminLicenseDialog(
                licenseService, subscriptionConfigurationService, licenseDurationRepository,
                getBean(),
                null,
                () -> {
                    refreshLicensesDisplay(getBean());
                    if (onLicenseAddedCallback != null) onLicenseAddedCallback.run();
                }
        );
        dialog.open();
    }

    /**
     * Uses the same dialog with the chosen license; on completion it only refreshes the cards and
     * does not run onLicenseAddedCallback.
     */
    private void openEditLicenseDialog(License license) {
        AdminLicenseDialog dialog = new AdminLicenseDialog(
                licenseService, subscriptionConfigurationService, licenseDurationRepository,
                getBean(),
                license,
                () -> refreshLicensesDisplay(getBean())
        );
        dialog.open();
    }

    /**
     * With a null account the fields keep their values, but visibility is still updated, the menu
     * item is hidden and resetDirty still runs; missing values fall back to empty text, country
     * "BE" and type CONSUMER.
     */
    public void setAccountValue(Account account) {
        if (account != null) {
            nameField.setValue(account.getName() != null ? account.getName() : "");
            createdByField.setValue(account.getCreatedBy() != null ? account.getCreatedBy().getUsername() : "");
            // If the value changes, the country listener runs validateVatNumber while the VAT
            // field still holds the value it had before this call.
            countryField.setValue(account.getCountry() != null ? account.getCountry() : "BE");
            accountTypeField.setValue(account.getAccountType() != null ? account.getAccountType() : AccountType.CONSUMER);
            vatNumberField.setValue(account.getVatNumber() != null ? account.getVatNumber() : "");
            // Runs after setting the VAT number, so the stored flag replaces whatever the
            // validation listener set while the fields were loading.
            vatValidatedField.setValue(account.isVatValidated());
            refreshLicensesDisplay(account);
        }
        // Runs for null accounts too, so the VAT fields always match the current account type
        // value.
        updateVatFieldsVisibility();
        if (configurationMenuItem != null) {
            configurationMenuItem.setVisible(account != null && account.getId() != null);
        }
        // Comes after every setValue above and the listener effects they trigger.
        resetDirty();
    }

    /**
     * A null type counts as not a consumer, so the VAT fields stay visible when no type is chosen.
     */
    private void updateVatFieldsVisibility() {
        AccountType type = accountTypeField.getValue();
        boolean isConsumer = type == AccountType.CONSUMER;

        vatNumberField.setVisible(!isConsumer);
        vatNumberField.setRequiredIndicatorVisible(!isConsumer);

        if (isConsumer) {
            // Clearing the number fires its value listener, which calls validateVatNumber; for a
            // consumer that call only clears the status again.
            vatNumberField.setValue("");
            validationStatusSpan.setText("");
            validationStatusSpan.setVisible(false);
            vatValidatedField.setVisible(false);
            vatValidatedField.setValue(false);
        } else {
            validationStatusSpan.setVisible(true);
            vatValidatedField.setVisible(true);
        }
    }

    /**
     * Checks run in order: a consumer type or a blank number clears the status and the flag; a
     * missing country leaves everything as it is; otherwise VIES is asked, and each outcome sets
     * the text, colour and flag, with visibility restored at the end.
     */
    private void validateVatNumber() {
        String vatNumber = vatNumberField.getValue();
        String country = countryField.getValue();
        AccountType type = accountTypeField.getValue();

        // Clear the status for consumers or an empty VAT number
        if (type == AccountType.CONSUMER || vatNumber == null || vatNumber.trim().isEmpty()) {
            validationStatusSpan.setText("");
            validationStatusSpan.setVisible(false);
            vatValidatedField.setValue(false);
            return;
        }

        // Without a country the current status is left unchanged
        if (country == null || country.trim().isEmpty()) return;

        try {
            // For example, number "BE0123456789" with country "BE", if the result is valid, shows
            // a green check and ticks the validated flag.
            ViesValidationResult result = vatService.validateVatNumberVIESDetailed(vatNumber, country);
            if (result.isValid()) {
                validationStatusSpan.setText("✓ " + Translations.translate("myaccount.vat-valid", "VAT number is valid"));
                validationStatusSpan.getStyle().set("color", "var(--aura-green-text, var(--lumo-success-text-color))");
                vatValidatedField.setValue(true);
            } else if (result.isServiceError()) {
                String errorMsg = result.getErrorMessage() != null ? result.getErrorMessage() :
                    Translations.translate("myaccount.vat-service-unavailable", "VAT validation service is currently unavailable. Please try again later.");
                validationStatusSpan.setText("⚠ " + errorMsg);
                validationStatusSpan.getStyle().set("color", "var(--aura-orange-text, var(--lumo-warning-text-color))");
                vatValidatedField.setValue(false);
            } else {
                String errorMsg = result.getErrorMessage() != null ? result.getErrorMessage() :
                    Translations.translate("myaccount.vat-invalid", "VAT number is invalid");
                validationStatusSpan.setText("✗ " + errorMsg);
                validationStatusSpan.getStyle().set("color", "var(--aura-red-text, var(--lumo-error-text-color))");
                vatValidatedField.setValue(false);
            }
            validationStatusSpan.setVisible(true);
        } catch (Exception e) {
            validationStatusSpan.setText("⚠ " + Translations.translate("myaccount.vat-check-failed", "Could not validate VAT number. Please check the format."));
            validationStatusSpan.getStyle().set("color", "var(--aura-orange-text, var(--lumo-warning-text-color))");
            validationStatusSpan.setVisible(true);
            vatValidatedField.setValue(false);
        }
    }

    /**
     * Does nothing without a licenses section; otherwise it removes the old cards first, so a null
     * or unsaved account is left with only the header.
     */
    private void refreshLicensesDisplay(Account account) {
        if (licensesSection == null) return;

        // Remove all components except the header
        licensesSection.getChildren()
                .filter(c -> !(c instanceof H3))
                .forEach(licensesSection::remove);

        if (account == null || account.getId() == null) return;

        List<License> licenses = licenseService.findAllLicensesForAccount(account);

        // An empty result shows a grey placeholder in place of cards; otherwise there is one card
        // per license, in the order the service returns them.
        if (licenses.isEmpty()) {
            Span noLicenses = new Span(Translations.translate("account.licenses.none", "No licenses found"));
            noLicenses.getStyle().set("color", "var(--vaadin-text-color-secondary)");
            licensesSection.add(noLicenses);
        } else {
            for (License license : licenses) {
                licensesSection.add(createLicenseCard(license));
            }
        }
    }

    /**
     * getSubscriptionFormula() and getStatus() are used without null checks, so every license
     * passed in must have both; optional parts such as the configuration name, duration and
     * dimensions are added only when present.
     */
    private Component createLicenseCard(License license) {
        VerticalLayout card = new VerticalLayout();
        card.setPadding(true);
        card.setSpacing(true);
        card.getStyle()
            .set("border", "1px solid color-mix(in srgb, var(--vaadin-text-color) 10%, transparent)")
            .set("border-radius", "var(--vaadin-radius-m)")
            .set("background", "color-mix(in srgb, var(--vaadin-text-color) 5%, transparent)");

        Span formulaName = new Span(license.getSubscriptionFormula().getName());
        formulaName.getStyle().set("font-weight", "bold");

        Span statusBadge = new Span(license.getStatus().toString());
        statusBadge.getElement().getThemeList().add("badge");
        // The badge gets the "success" theme when isValid() is true and the "error" theme
        // otherwise, whatever the status text says.
        if (license.isValid()) {
            statusBadge.getElement().getThemeList().add("success");
        } else {
            statusBadge.getElement().getThemeList().add("error");
        }

        HorizontalLayout header = new HorizontalLayout(formulaName, statusBadge);
        header.setAlignItems(HorizontalLayout.Alignment.CENTER);

        // The italic configuration line appears only when the formula has a subscription
        // configuration.
        if (license.getSubscriptionFormula().getSubscriptionConfiguration() != null) {
            Span configName = new Span(Translations.translate("subscription-configuration.field.name", "Configuration") + ": " +
                    license.getSubscriptionFormula().getSubscriptionConfiguration().getName());
            configName.getStyle()
                .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))")
                .set("color", "var(--vaadin-text-color-secondary)")
                .set("font-style", "italic");
            card.add(header, configName);
        } else {
            card.add(header);
        }

        // Dates are shown with their toString form, and a missing date shows "N/A".
        Span startDate = new Span(Translations.translate("license.field.start-date", "Start") + ": " +
                (license.getStartDate() != null ? license.getStartDate().toString() : "N/A"));
        Span endDate = new Span(Translations.translate("license.field.end-date", "End") + ": " +
                (license.getEndDate() != null ? license.getEndDate().toString() : "N/A"));
        card.add(startDate, endDate);

        // Duration info
        if (license.getLicenseDuration() != null) {
            String durationText = license.getLicenseDuration().getDurationMonths() + " " + Translations.translate("common.months", "months");
            // The discount is added only when it is present and greater than zero, so 12 months at
            // 10 reads "12 months (-10%)", while a null or zero discount shows just "12 months".
            if (license.getLicenseDuration().getDiscountPercentage() != null &&
                license.getLicenseDuration().getDiscountPercentage().compareTo(BigDecimal.ZERO) > 0) {
                durationText += " (-" + license.getLicenseDuration().getDiscountPercentage() + "%)";
            }
            Span duration = new Span(Translations.translate("license.field.duration", "Duration") + ": " + durationText);
            card.add(duration);
        }

        // Dimension counts
        java.util.Map<String, Integer> dimensionCounts = license.getDimensionCountsMap();
        if (dimensionCounts != null && !dimensionCounts.isEmpty()) {
            VerticalLayout dimensionsLayout = new VerticalLayout();
            dimensionsLayout.setPadding(false);
            dimensionsLayout.setSpacing(false);
            dimensionsLayout.getStyle().set("margin-top", "8px");

            Span dimensionsHeader = new Span(Translations.translate("license.dimensions", "Dimensions") + ":");
            dimensionsHeader.getStyle()
                .set("font-weight", "500")
                .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))")
                .set("color", "var(--vaadin-text-color-secondary)");
            dimensionsLayout.add(dimensionsHeader);

            for (java.util.Map.Entry<String, Integer> entry : dimensionCounts.entrySet()) {
                String dimensionCode = entry.getKey();
                Integer count = entry.getValue();

                // Find dimension name
                String dimensionName = dimensionCode;
                if (license.getSubscriptionFormula() != null && license.getSubscriptionFormula().getDimensions() != null) {
                    for (SubscriptionFormulaDimension dim : license.getSubscriptionFormula().getDimensions()) {
                        if (dim.getPricingDimension().getCode().equals(dimensionCode)) {
                            dimensionName = dim.getPricingDimension().getName();
                            break;
                        }
                    }
                }

                String dimensionText = "  • " + dimensionName + ": " + count;

                Span dimensionSpan = new Span(dimensionText);
                dimensionSpan.getStyle()
                    .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))")
                    .set("color", "var(--vaadin-text-color)");
                dimensionsLayout.add(dimensionSpan);
            }

            card.add(dimensionsLayout);
        }

        // The price carries a euro sign, and a null price shows "0".
        Span price = new Span(Translations.translate("license.field.price", "Price") + ": €" +
                (license.getPrice() != null ? license.getPrice().toString() : "0"));
        card.add(price);

        // Action buttons
        HorizontalLayout actions = new HorizontalLayout();
        actions.setSpacing(true);
        actions.getStyle().set("margin-top", "0.5rem");

        Button editButton = new Button(Translations.translate("common.edit", "Edit"));
        editButton.addThemeVariants(ButtonVariant.SMALL);
        // Both buttons capture this card's license, so each card acts only on its own license.
        editButton.addClickListener(event -> openEditLicenseDialog(license));

        Button deleteButton = new Button(Translations.translate("common.delete", "Delete"));
        deleteButton.addThemeVariants(ButtonVariant.SMALL, ButtonVariant.ERROR);
        deleteButton.addClickListener(event -> confirmDeleteLicense(license));

        actions.add(editButton, deleteButton);
        card.add(actions);

        return card;
    }

    /**
     * Nothing is deleted until Delete is pressed; Cancel just closes the dialog.
     */
    private void confirmDeleteLicense(License license) {
        CommonDialog confirmDialog = new CommonDialog(Translations.translate("account.delete-license.title", "Delete License"));
        confirmDialog.setContentWidth(400);

        Span confirmMessage = new Span(Translations.translate("account.delete-license.confirm", "Are you sure you want to delete this license? This action cannot be undone."));
        confirmDialog.setContent(confirmMessage);

        Button cancelButton = new Button(Translations.translate("common.cancel", "Cancel"),
                event -> confirmDialog.close());
        Button deleteButton = new Button(Translations.translate("common.delete", "Delete"),
                event -> {
            // Deletion runs before the dialog closes, and the dialog closes even when deletion
            // fails, because deleteLicense catches its own errors.
            deleteLicense(license);
            confirmDialog.close();
        });
        deleteButton.addThemeVariants(ButtonVariant.PRIMARY, ButtonVariant.ERROR);

        confirmDialog.addLeftFooterComponent(cancelButton);
        confirmDialog.addRightFooterComponent(deleteButton);

        confirmDialog.open();
    }

    /**
     * On success it shows a three-second success toast and rebuilds the cards; on any exception it
     * shows the exception message in an error toast and leaves the cards as they are, and neither
     * path runs onLicenseAddedCallback.
     */
    private void deleteLicense(License license) {
        try {
            licenseService.deleteById(license.getId());
            Notification.show(Translations.translate("account.delete-license.success", "License cancelled successfully"), 3000, Notification.Position.BOTTOM_START)
                .addThemeVariants(NotificationVariant.SUCCESS);
            refreshLicensesDisplay(getBean());
        } catch (Exception e) {
            Notification.show(Translations.translate("account.delete-license.error", "Error cancelling license") + ": " + e.getMessage(), 3000, Notification.Position.BOTTOM_START)
                .addThemeVariants(NotificationVariant.ERROR);
        }
    }
}
