/*
 * Builds a modal dialog that summarises a license purchase and asks for confirmation. The
 * constructor stores the inputs, then builds the whole dialog at once. The purchase service first
 * decides whether the configuration changes and what the start date is. That start date drives the
 * detail rows and the credit calculation, and stays readable through getStartDate. The dialog then
 * shows the new license details, a credits section only when credit is positive, a price summary
 * with credit and VAT, and the buttons. A callback set with setConfirmationCallback receives true
 * or false from the buttons just before the dialog closes.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.license;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.data.LicenseLine;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.services.LicensePurchaseService;
import be.tallenex.vaadincommon.core.services.LicensePurchaseService.AvailableCreditsResult;
import be.tallenex.vaadincommon.core.services.LicensePurchaseService.LicenseCredit;
import be.tallenex.vaadincommon.core.services.LicensePurchaseService.LicenseCreditType;
import be.tallenex.vaadincommon.core.services.LicensePurchaseService.ProRataCreditResult;
import be.tallenex.vaadincommon.core.services.SubscriptionTranslationService;
import be.tallenex.vaadincommon.core.vat.VatCalculationResult;
import be.tallenex.vaadincommon.core.vat.VatService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.function.Consumer;

import static be.tallenex.vaadincommon.core.i18n.Translations.translate;

public class LicensePurchaseConfirmationDialog extends Dialog {
    private final SubscriptionTranslationService translations;

    /**
     * Two-digit day and month and four-digit year, separated by hyphens; used for both the start
     * and the end date rows.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private final Account account;

    private final SubscriptionFormula newFormula;
    private final Map<String, Integer> newDimensionCounts;
    private final LicenseDuration newDuration;
    /**
     * Null when there is no current license, and also when the chosen line opens a new line, so
     * the later service calls then treat the purchase as unrelated to any existing license.
     */
    private final License currentLicense;

    /**
     * May be null when the full constructor is called directly; the null check before the
     * currentLicense assignment allows that.
     */
    private final LicenseLine line;

    private final BigDecimal newLicensePrice;

    private final LicensePurchaseService licensePurchaseService;
    private final VatService vatService;

    /**
     * Optional; when unset the buttons only close the dialog. The click listeners read this field
     * at click time, so setting it after construction still works.
     */
    private Consumer<Boolean> confirmationCallback;
    /**
     * Assigned during construction by initDialog and not changed afterwards; getStartDate returns
     * this same value.
     */
    private LocalDate startDate;

    /**
     * Derives the line from the current license: with no current license a line without a group is
     * used, otherwise the line of that license.
     */
    public LicensePurchaseConfirmationDialog(Account account,
                                             SubscriptionFormula newFormula,
                                             Map<String, Integer> newDimensionCounts,
                                             LicenseDuration newDuration,
                                             BigDecimal newLicensePrice,
                                             License currentLicense,
                                             LicensePurchaseService licensePurchaseService,
                                             VatService vatService,
                                             SubscriptionTranslationService translations) {
        this(account, newFormula, newDimensionCounts, newDuration, newLicensePrice, currentLicense,
                currentLicense == null ? LicenseLine.withoutGroup() : LicenseLine.of(currentLicense),
                licensePurchaseService, vatService, translations);
    }

    /**
     * The purchase, VAT and translation services are all called before this constructor returns,
     * because the dialog content is built here.
     */
    public LicensePurchaseConfirmationDialog(Account account,
                                             SubscriptionFormula newFormula,
                                             Map<String, Integer> newDimensionCounts,
                                             LicenseDuration newDuration,
                                             BigDecimal newLicensePrice,
                                             License currentLicense,
                                             LicenseLine line,
                                             LicensePurchaseService licensePurchaseService,
                                             VatService vatService,
                                             SubscriptionTranslationService translations) {
        this.line = line;
        this.translations = translations;
        this.account = account;
        this.newFormula = newFormula;
        this.newDimensionCounts = newDimensionCounts;
        this.newDuration = newDuration;
        this.newLicensePrice = newLicensePrice;
        // A purchase that opens a new line is not based on the current license.
        this.currentLicense = (line != null && line.opensNewLine()) ? null : currentLicense;
        this.licensePurchaseService = licensePurchaseService;
        this.vatService = vatService;

        // Runs last so every field it reads is already assigned.
        initDialog();
    }

    private void initDialog() {
        setCloseOnEsc(true);
        // Outside clicks are ignored, so the dialog closes only by Esc or a button. Esc closes it
        // without calling the confirmation callback.
        setCloseOnOutsideClick(false);
        setWidth("600px");

        Div content = new Div();
        content.getStyle()
                .set("display", "flex")
                .set("flex-direction", "column")
                .set("padding", "1rem")
                .set("gap", "1rem")
                .set("box-sizing", "border-box");

        H2 title = new H2(translate("license.purchase-confirmation", "Confirm License Purchase"));
        title.getStyle().set("margin", "0");
        content.add(title);

        // The same flag feeds both the start date and the credit calculation, so the two stay
        // consistent.
        boolean isConfigDifferent = isLicenseConfigurationDifferent();
        // Must run before createNewLicenseSection, which formats startDate and would fail on null.
        startDate = licensePurchaseService.determineLicenseStartDate(currentLicense, isConfigDifferent);

        content.add(createNewLicenseSection());

        // Credits are computed against the same start date shown in the details section.
        AvailableCreditsResult availableCredits = licensePurchaseService.calculateAvailableCredits(
                account, line, currentLicense, isConfigDifferent, startDate);

        // Zero or negative totals hide the credits section. The price summary below is always
        // added and handles a zero credit itself.
        if (availableCredits.getTotalAvailableCredit().compareTo(BigDecimal.ZERO) > 0) {
            content.add(createAvailableCreditsSection(availableCredits));
        }

        content.add(createPriceSummarySection(availableCredits));

        content.add(createButtonBar());
        add(content);
    }

    private Div createNewLicenseSection() {
        Div section = new Div();
        section.getStyle()
                .set("background-color", "color-mix(in srgb, var(--vaadin-text-color) 5%, transparent)")
                .set("border-radius", "var(--vaadin-radius-m)")
                .set("padding", "1rem")
                .set("box-sizing", "border-box");

        H3 sectionTitle = new H3(translate("license.new-license-details", "New License Details"));
        sectionTitle.getStyle().set("margin-top", "0");
        section.add(sectionTitle);

        section.add(createDetailRow(translate("license.formula", "Formula"), translations.formulaName(newFormula)));

        // One row per dimension in the map's iteration order, with only the first letter of the
        // key uppercased.
        if (newDimensionCounts != null && !newDimensionCounts.isEmpty()) {
            for (Map.Entry<String, Integer> entry : newDimensionCounts.entrySet()) {
                section.add(createDetailRow(
                        capitalize(entry.getKey()),
                        entry.getValue().toString()
                ));
            }
        }

        // Renders the duration name followed by its months, for example "(12 months)" when the
        // duration has 12 months.
        if (newDuration != null) {
            section.add(createDetailRow(
                translate("license.duration", "Duration"),
                translations.durationName(newDuration) + " (" + newDuration.getDurationMonths() + " " + translate("license.months", "months") + ")"
            ));
        }

        section.add(createDetailRow(translate("license.start-date", "Start Date"), startDate.format(dateFormatter)));

        // Falls back to the formula's months when no duration was chosen. plusMonths clamps to
        // month end, so the 31st plus one month lands on the last day of a shorter month.
        int durationMonths = newDuration != null ? newDuration.getDurationMonths() : newFormula.getDurationMonths();
        LocalDate endDate = startDate.plusMonths(durationMonths);
        section.add(createDetailRow(translate("license.end-date", "End Date"), endDate.format(dateFormatter)));

        return section;
    }

    private Div createAvailableCreditsSection(AvailableCreditsResult availableCredits) {
        Div section = new Div();
        section.getStyle()
                .set("background-color", "color-mix(in srgb, var(--aura-green, var(--lumo-success-color)) 10%, transparent)")
                .set("border", "1px solid var(--aura-green, var(--lumo-success-color))")
                .set("border-radius", "var(--vaadin-radius-m)")
                .set("padding", "1rem")
                .set("box-sizing", "border-box");

        H3 sectionTitle = new H3(translate("license.available-credits", "Available Credits"));
        sectionTitle.getStyle()
                .set("margin-top", "0")
                .set("color", "var(--aura-green-text, var(--lumo-success-text-color))");
        section.add(sectionTitle);

        Span explanation = new Span(translate("license.credits-explanation", "You have available credits that will be applied to this purchase."));
        explanation.getStyle()
                .set("display", "block")
                .set("margin-bottom", "1rem")
                .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");
        section.add(explanation);

        // One row per credit. Its label comes from creditLabelKey and is translated without a
        // fallback text.
        for (LicenseCredit licenseCredit : availableCredits.getLicenseCredits()) {
            Div creditItem = new Div();
            creditItem.getStyle()
                    .set("padding", "0.25rem 0")
                    .set("border-bottom", "1px solid color-mix(in srgb, var(--vaadin-text-color) 10%, transparent)");

            String creditLabel = translate(creditLabelKey(licenseCredit.getType()));

            // "%.2f" rounds half-up to two decimals and uses the default locale, so the decimal
            // separator can be a comma.
            creditItem.add(createDetailRow(creditLabel, "€" + String.format("%.2f", licenseCredit.getAvailableCredit())));
            section.add(creditItem);
        }

        Div totalCreditRow = createDetailRow(translate("license.total-available-credit", "Total Available Credit"), "€" + String.format("%.2f", availableCredits.getTotalAvailableCredit()));
        totalCreditRow.getStyle()
                .set("font-weight", "bold")
                .set("font-size", "1.1em")
                .set("color", "var(--aura-green-text, var(--lumo-success-text-color))")
                .set("margin-top", "0.5rem")
                .set("padding-top", "0.5rem")
                .set("border-top", "2px solid var(--aura-green, var(--lumo-success-color))");
        section.add(totalCreditRow);

        return section;
    }

    private Div createPriceSummarySection(AvailableCreditsResult availableCredits) {
        Div section = new Div();
        section.getStyle()
                .set("background-color", "color-mix(in srgb, var(--vaadin-text-color) 5%, transparent)")
                .set("border-radius", "var(--vaadin-radius-m)")
                .set("padding", "1rem")
                .set("box-sizing", "border-box");

        H3 sectionTitle = new H3(translate("license.price-summary", "Price Summary"));
        sectionTitle.getStyle().set("margin-top", "0");
        section.add(sectionTitle);

        section.add(createDetailRow(translate("license.price-ex-vat", "Price (excl. VAT)"), "€" + String.format("%.2f", newLicensePrice)));

        BigDecimal totalAvailableCredit = availableCredits.getTotalAvailableCredit();
        BigDecimal creditToApply = BigDecimal.ZERO;

        if (totalAvailableCredit.compareTo(BigDecimal.ZERO) > 0) {
            // The credit never exceeds the price. A credit of 150 against a price of 100 applies
            // 100; a credit of 40 applies 40 and leaves 60.
            creditToApply = totalAvailableCredit.min(newLicensePrice);
            section.add(createDetailRow(
                    translate("license.credit-applied", "Credit Applied"),
                    "-€" + String.format("%.2f", creditToApply)
            ));
        }

        // Floors at zero, so the amount passed to the VAT calculation is never negative.
        BigDecimal priceAfterCredit = newLicensePrice.subtract(creditToApply).max(BigDecimal.ZERO);

        // The after-credit row appears only when some credit was actually applied.
        if (creditToApply.compareTo(BigDecimal.ZERO) > 0) {
            section.add(createDetailRow(
                    translate("license.price-after-credit-ex-vat", "Price after credit (excl. VAT)"),
                    "€" + String.format("%.2f", priceAfterCredit)
            ));
        }

        // VAT is charged on the amount after credit, so credit lowers the VAT as well. For
        // example, 60 at a 20% rate gives 12.00 VAT and 72.00 to pay.
        VatCalculationResult vatCalc = vatService.calculateVat(account, priceAfterCredit);

        // Reverse charge shows an explanatory note instead of a VAT row. Otherwise the VAT row
        // appears only when the result reports VAT.
        if (vatCalc.isReverseCharge()) {
            Span reverseChargeInfo = new Span(translate("license.reverse-charge-info", "B2B sale with reverse charge - VAT to be paid in your country"));
            reverseChargeInfo.getStyle()
                    .set("font-style", "italic")
                    .set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))")
                    .set("color", "var(--vaadin-text-color-secondary)")
                    .set("padding", "0.25rem 0");
            section.add(reverseChargeInfo);
        } else if (vatCalc.hasVat()) {
            section.add(createDetailRow(
                    translate("license.vat-amount", "VAT") + " (" + String.format("%.0f%%", vatCalc.getVatRate()) + ", " + vatCalc.getVatCountry() + ")",
                    "€" + String.format("%.2f", vatCalc.getVatAmount())
            ));
        }

        // The total comes from the VAT result rather than being summed here, so the displayed
        // total matches the VAT service's own figure.
        BigDecimal totalToPay = vatCalc.getPriceInclVat();

        Div totalRow = createDetailRow(translate("license.total-to-pay", "Total to Pay"), "€" + String.format("%.2f", totalToPay));
        totalRow.getStyle()
                .set("font-weight", "bold")
                .set("font-size", "1.3em")
                .set("color", "var(--aura-accent-text-color, var(--lumo-primary-text-color))")
                .set("border-top", "2px solid color-mix(in srgb, var(--vaadin-text-color) 20%, transparent)")
                .set("padding-top", "0.5rem")
                .set("margin-top", "0.5rem");
        section.add(totalRow);

        return section;
    }

    private HorizontalLayout createButtonBar() {
        HorizontalLayout buttonBar = new HorizontalLayout();
        buttonBar.setWidthFull();
        buttonBar.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        buttonBar.setSpacing(true);

        Button cancelButton = new Button(translate("common.cancel", "Cancel"));
        // Reports false before closing.
        cancelButton.addClickListener(e -> {
            if (confirmationCallback != null) {
                confirmationCallback.accept(false);
            }
            close();
        });

        Button confirmButton = new Button(translate("license.confirm-purchase", "Confirm Purchase"));
        confirmButton.addThemeVariants(ButtonVariant.PRIMARY);
        // Reports true before closing, so the callback runs while the dialog is still open.
        confirmButton.addClickListener(e -> {
            if (confirmationCallback != null) {
                confirmationCallback.accept(true);
            }
            close();
        });

        buttonBar.add(cancelButton, confirmButton);
        return buttonBar;
    }

    /**
     * A colon is appended to the label; the label sits at the left edge and the value at the
     * right.
     */
    private Div createDetailRow(String label, String value) {
        Div row = new Div();
        row.getStyle()
                .set("display", "flex")
                .set("justify-content", "space-between")
                .set("padding", "0.25rem 0");

        Span labelSpan = new Span(label + ":");
        labelSpan.getStyle().set("color", "var(--vaadin-text-color-secondary)");

        Span valueSpan = new Span(value);
        valueSpan.getStyle().set("font-weight", "500");

        row.add(labelSpan, valueSpan);
        return row;
    }

    /**
     * Returns a zero calculation when there is no current license, when the configuration is
     * unchanged, or when the service reports no credit. Otherwise it copies the service's figures.
     */
    private ProRataCalculation calculateProRataCredit(LocalDate startDate) {
        if (currentLicense == null) {
            return new ProRataCalculation();
        }

        // Asks the purchase service again instead of reusing the flag from initDialog.
        boolean isConfigDifferent = isLicenseConfigurationDifferent();
        if (!isConfigDifferent) {
            return new ProRataCalculation();
        }

        ProRataCreditResult serviceResult = licensePurchaseService.calculateProRataCredit(currentLicense, startDate);

        if (!serviceResult.hasCredit()) {
            return new ProRataCalculation();
        }

        return new ProRataCalculation(
                serviceResult.getOriginalPrice(),
                serviceResult.getTotalDays(),
                serviceResult.getDaysRemaining(),
                serviceResult.getCreditAmount()
        );
    }

    private boolean isLicenseConfigurationDifferent() {
        return licensePurchaseService.isConfigurationDifferent(currentLicense, newFormula, newDimensionCounts);
    }

    public void setConfirmationCallback(Consumer<Boolean> callback) {
        this.confirmationCallback = callback;
    }

    /**
     * Zero when there is no pro-rata credit; otherwise the credit is capped at the new price. A
     * credit of 150 against a price of 100 returns 100.
     */
    public BigDecimal getProRataCredit(LocalDate dateTime) {
        ProRataCalculation proRata = calculateProRataCredit(dateTime);
        if (!proRata.hasCredit()) {
            return BigDecimal.ZERO;
        }
        return proRata.creditAmount.min(newLicensePrice);
    }

    /**
     * Uppercases only the first character using the default locale, so "users" becomes "Users".
     * Null and empty input are returned unchanged.
     */
    private String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    /**
     * The switch expression has no default, so adding an enum constant without a case here stops
     * compilation. A null type throws a NullPointerException.
     */
    static String creditLabelKey(LicenseCreditType type) {
        return switch (type) {
            case PRO_RATA -> "license.credit-from-current-license";
            case FUTURE_LICENSE -> "license.credit-from-future-license";
            case OPEN_CREDIT -> "license.credit-from-cancelled-license";
        };
    }

    /**
     * Holds the pro-rata figures. The no-argument constructor yields all zeros, which hasCredit
     * treats as no credit.
     */
    private static class ProRataCalculation {
        final BigDecimal originalPrice;
        final long totalDays;
        final long daysRemaining;
        final BigDecimal creditAmount;

        ProRataCalculation() {
            this.originalPrice = BigDecimal.ZERO;
            this.totalDays = 0;
            this.daysRemaining = 0;
            this.creditAmount = BigDecimal.ZERO;
        }

        ProRataCalculation(BigDecimal originalPrice, long totalDays, long daysRemaining, BigDecimal creditAmount) {
            this.originalPrice = originalPrice;
            this.totalDays = totalDays;
            this.daysRemaining = daysRemaining;
            this.creditAmount = creditAmount;
        }

        /**
         * Strictly positive; a zero amount counts as no credit.
         */
        boolean hasCredit() {
            return creditAmount.compareTo(BigDecimal.ZERO) > 0;
        }
    }
}
