/*
 * Builds and runs a Vaadin dialog that lets an administrator either add a zero-price license to an
 * account or edit an existing license. The constructor chooses the mode from whether a license was
 * passed, and when editing it copies that license into a form bean. open() then creates the
 * fields, binds them to the bean through a Binder, sets visibility for the mode and shows the
 * dialog. Dimension count fields are built per formula dimension and read back by hand at save
 * time, because the Binder does not cover them. Saving validates, then either creates a new
 * license or mutates the existing one, and the dialog closes and runs the callback only when that
 * succeeds.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.accounts;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.data.LicenseDurationRepository;
import be.tallenex.vaadincommon.core.data.LicenseStatus;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaDimension;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * Dialog component for adding or editing licenses in the admin interface.
 * Adding mode: Creates licenses with price = 0 (no payment).
 * Edit mode: Allows editing status, dates, dimension counts and the manually-managed flag.
 *
 * @see CommonDialog
 */
public class AdminLicenseDialog {

    private final LicenseService licenseService;
    private final SubscriptionConfigurationService subscriptionConfigurationService;
    private final LicenseDurationRepository licenseDurationRepository;
    private final Account account;
    private final License existingLicense;
    private final Runnable onSuccessCallback;
    /**
     * Derived once from whether existingLicense is null, and read by every mode branch, so
     * existingLicense is non-null whenever this is true.
     */
    private final boolean isEditMode;

    // Form fields
    private ComboBox<LicenseStatus> statusField;
    private ComboBox<SubscriptionFormula> formulaField;
    private ComboBox<LicenseDuration> durationField;
    private DatePicker startDateField;
    private DatePicker endDateField;
    private Checkbox manuallyManagedField;
    /**
     * Keyed by pricing dimension code, and holds exactly the count fields currently added to
     * formLayout; saveLicense turns it into the bean's dimension counts.
     */
    private Map<String, IntegerField> dimensionFields;
    /**
     * Created only inside open(), so anything that adds dimension fields must run after open() has
     * built the layout.
     */
    private FormLayout formLayout;
    private final Binder<LicenseFormBean> binder;

    /**
     * The single bean shared by the Binder and the save path; its dimension counts are not bound
     * to any field and are refilled manually in saveLicense.
     */
    private final LicenseFormBean formBean;

    /**
     * Constructor for creating/editing dialog
     *
     * @param existingLicense License to edit (null for adding new)
     */
    public AdminLicenseDialog(LicenseService licenseService,
            SubscriptionConfigurationService subscriptionConfigurationService,
            LicenseDurationRepository licenseDurationRepository,
            Account account,
            License existingLicense,
            Runnable onSuccessCallback) {
        this.licenseService = licenseService;
        this.subscriptionConfigurationService = subscriptionConfigurationService;
        this.licenseDurationRepository = licenseDurationRepository;
        this.account = account;
        this.existingLicense = existingLicense;
        this.onSuccessCallback = onSuccessCallback;
        this.isEditMode = existingLicense != null;
        this.dimensionFields = new HashMap<>();
        this.binder = new Binder<>(LicenseFormBean.class);
        this.formBean = new LicenseFormBean();

        // Initialize form bean with existing data if editing
        if (isEditMode) {
            // Runs before any field exists; binder.setBean in open() later pushes these values
            // into the fields.
            populateFormBeanFromLicense();
        }
    }

    public void open() {
        String dialogTitle = isEditMode
            ? Translations.translate("account.edit-license.title", "Edit License")
            : Translations.translate("account.add-license.title", "Add License (No Payment)");

        CommonDialog dialog = new CommonDialog(dialogTitle);
        dialog.setContentWidth(600);

        // Order matters: fields must exist before bindFields binds them, and
        // configureFieldsForMode needs formLayout to add edit-mode dimension fields before setBean
        // fills the form.
        createFormLayout();
        bindFields();
        configureFieldsForMode();

        // Set initial form bean values
        binder.setBean(formBean);

        // Cancel button (left side)
        Button cancelButton = new Button(
            Translations.translate("common.cancel", "Cancel"),
            e -> dialog.close()
        );

        // Save button (right side, primary)
        Button saveButton = new Button(
            Translations.translate("common.save", "Save"),
            e -> {
                // On a failed save the dialog stays open with the user's input, and the callback
                // is not run.
                if (saveLicense()) {
                    dialog.close();
                    if (onSuccessCallback != null) {
                        onSuccessCallback.run();
                    }
                }
            }
        );
        saveButton.addThemeVariants(ButtonVariant.PRIMARY);

        dialog.addLeftFooterComponent(cancelButton);
        dialog.addRightFooterComponent(saveButton);
        dialog.setContent(formLayout);

        dialog.open();
    }

    private void createFormLayout() {
        formLayout = new FormLayout();
        // One column below 500px and two columns from 500px up; a colspan of 2 makes a field take
        // a full row, while duration and the two dates share rows.
        formLayout.setResponsiveSteps(
            new FormLayout.ResponsiveStep("0", 1),
            new FormLayout.ResponsiveStep("500px", 2)
        );

        // Create basic fields
        createFields();

        // Add basic fields to form layout
        formLayout.add(statusField);
        formLayout.setColspan(statusField, 2);

        formLayout.add(formulaField);
        formLayout.setColspan(formulaField, 2);

        formLayout.add(durationField, startDateField, endDateField);

        formLayout.add(manuallyManagedField);
        formLayout.setColspan(manuallyManagedField, 2);

        // Dimension fields will be added dynamically when formula is selected
    }

    private void createFields() {
        statusField = new ComboBox<>(Translations.translate("license.field.status", "Status"));
        statusField.setItems(LicenseStatus.values());
        statusField.setWidthFull();
        statusField.setRequiredIndicatorVisible(true);

        formulaField = new ComboBox<>(Translations.translate("license.field.formula", "Subscription Formula"));
        formulaField.setItemLabelGenerator(SubscriptionFormula::getName);
        // Only active formulas are offered; in edit mode this field is hidden and unbound, so the
        // license's own formula is kept.
        formulaField.setItems(subscriptionConfigurationService.getActiveSubscriptionFormulas());
        formulaField.setWidthFull();
        formulaField.setRequiredIndicatorVisible(true);

        // Duration picker (optional)
        durationField = new ComboBox<>(Translations.translate("license.field.duration", "Duration (Optional)"));
        // The label is the month count plus a discount only when it is positive, e.g. 12 months
        // with a 10 discount gives "12 months (-10%)", while a null or zero discount gives "12
        // months".
        durationField.setItemLabelGenerator(duration ->
            duration.getDurationMonths() + " " + Translations.translate("common.months", "months") +
            (duration.getDiscountPercentage() != null && duration.getDiscountPercentage().compareTo(BigDecimal.ZERO) > 0
                ? " (-" + duration.getDiscountPercentage() + "%)"
                : "")
        );
        durationField.setItems(licenseDurationRepository.findAll());
        durationField.setWidthFull();
        durationField.setHelperText(Translations.translate("license.field.duration-helper",
                "Leave empty to set custom end date"));
        // Clearing the duration fires the value listener with null, which brings the end date
        // field back.
        durationField.setClearButtonVisible(true);

        startDateField = new DatePicker(Translations.translate("license.field.start-date", "Start Date"));
        startDateField.setWidthFull();
        startDateField.setRequiredIndicatorVisible(true);

        endDateField = new DatePicker(Translations.translate("license.field.end-date", "End Date"));
        endDateField.setWidthFull();
        endDateField.setRequiredIndicatorVisible(true);
        endDateField.setHelperText(Translations.translate("license.field.end-date-helper",
            "Only used when no duration is selected"));

        manuallyManagedField = new Checkbox(Translations.translate("license.field.manually-managed",
                "Managed manually (not overwritten by sync)"));
        manuallyManagedField.setWidthFull();

        // Setup field interactions
        setupFieldInteractions();
    }

    private void setupFieldInteractions() {
        // Duration selection handler
        durationField.addValueChangeListener(e -> {
            // With a duration the end date is computed by the service, so the custom end date
            // field is hidden.
            boolean hasDuration = e.getValue() != null;

            // Show/hide end date based on duration
            endDateField.setVisible(!hasDuration);

            // Clear end date when duration is selected
            if (hasDuration) {
                // Clearing keeps a stale custom end date out of the bean; the end date validator
                // accepts a null end date while a duration is selected.
                endDateField.clear();
            }
        });

        // Formula selection handler - only for adding mode
        if (!isEditMode) {
            // Only add mode reacts to formula changes; in edit mode the formula is fixed and its
            // fields come from createDimensionFieldsForExistingLicense.
            formulaField.addValueChangeListener(e -> {
                SubscriptionFormula formula = e.getValue();
                // Formulas without dimension pricing get no count fields, so the service later
                // receives null counts.
                if (formula != null && formula.hasDimensionPricing()) {
                    createDimensionFields(formula);
                } else {
                    clearDimensionFields();
                }
            });
        }
    }

    private void createDimensionFields(SubscriptionFormula formula) {
        // Removes the previous formula's fields first, so switching formulas never leaves old
        // counts to be saved.
        clearDimensionFields();

        for (SubscriptionFormulaDimension fd : formula.getDimensions()) {
            IntegerField field = new IntegerField(fd.getPricingDimension().getName());

            // Set default value from trial count if available
            Integer defaultValue = 1;
            // The default is 1 unless the formula is flagged for trial licenses and the dimension
            // has a trial count, e.g. a trial formula with trial count 5 gives 5, while a
            // non-trial formula gives 1.
            if (formula.isUseForTrialLicense() && fd.getTrialCount() != null) {
                defaultValue = fd.getTrialCount();
            }
            field.setValue(defaultValue);
            // Zero is allowed as a count.
            field.setMin(0);
            field.setWidthFull();

            dimensionFields.put(fd.getPricingDimension().getCode(), field);
            formLayout.add(field);
            formLayout.setColspan(field, 2);
        }
    }

    private void clearDimensionFields() {
        // Remove dimension fields from layout
        for (IntegerField field : dimensionFields.values()) {
            // Each field is removed from the layout before the map is emptied; otherwise the
            // fields would stay visible with no map entry to reach them.
            formLayout.remove(field);
        }
        dimensionFields.clear();
    }

    private void bindFields() {
        // Bind status field
        binder.forField(statusField)
            .asRequired(Translations.translate("license.error.status-required", "Status is required"))
            .bind(LicenseFormBean::getStatus, LicenseFormBean::setStatus);

        // Bind formula field (required for adding mode)
        if (!isEditMode) {
            // Formula is required only when adding; in edit mode it is neither bound nor written
            // back.
            binder.forField(formulaField)
                .asRequired(Translations.translate("account.add-license.error.no-formula", "Please select a subscription formula"))
                .bind(LicenseFormBean::getFormula, LicenseFormBean::setFormula);
        }

        // Bind duration field (optional)
        binder.forField(durationField)
            .bind(LicenseFormBean::getDuration, LicenseFormBean::setDuration);

        // Bind start date field (required)
        binder.forField(startDateField)
            .asRequired(Translations.translate("license.error.dates-required", "Start date is required"))
            .bind(LicenseFormBean::getStartDate, LicenseFormBean::setStartDate);

        // Bind end date field (conditionally required when no duration)
        binder.forField(endDateField)
            .withValidator(
                endDate -> {
                    // If no duration is selected, end date is required
                    if (durationField.getValue() == null && endDate == null) {
                        // With no duration an end date is mandatory; in edit mode the duration
                        // field is hidden and always empty, so this rule always applies there.
                        return false;
                    }
                    // If end date is provided, it must not be before start date
                    if (endDate != null && startDateField.getValue() != null) {
                        // Reads the live start field rather than the bean; an end date equal to
                        // the start date passes because isBefore is false.
                        return !endDate.isBefore(startDateField.getValue());
                    }
                    return true;
                },
                Translations.translate("license.error.end-before-start", "End date must be after start date")
            )
            .bind(LicenseFormBean::getEndDate, LicenseFormBean::setEndDate);

        // Bind manually managed field
        binder.forField(manuallyManagedField)
            .bind(LicenseFormBean::isManuallyManaged, LicenseFormBean::setManuallyManaged);
    }

    private void configureFieldsForMode() {
        if (isEditMode) {
            // In edit mode, hide formula and duration
            formulaField.setVisible(false);
            durationField.setVisible(false);
            // Edit mode has no duration, so the end date is always entered directly.
            endDateField.setVisible(true); // Always visible in edit mode

            // Create dimension fields for existing license
            if (existingLicense.getSubscriptionFormula().hasDimensionPricing()) {
                createDimensionFieldsForExistingLicense();
            }
        } else {
            // In add mode, show formula fields
            formulaField.setVisible(true);
            durationField.setVisible(true);
            // setBean has not run yet and the bean has no duration, so in add mode the end date
            // starts out visible.
            endDateField.setVisible(durationField.getValue() == null); // Hidden once a duration is selected
        }
    }

    private void createDimensionFieldsForExistingLicense() {
        SubscriptionFormula formula = existingLicense.getSubscriptionFormula();
        Map<String, Integer> currentCounts = existingLicense.getDimensionCountsMap();

        for (SubscriptionFormulaDimension fd : formula.getDimensions()) {
            IntegerField field = new IntegerField(fd.getPricingDimension().getName());

            // Try to get current count from dimension counts
            Integer currentValue = currentCounts.get(fd.getPricingDimension().getCode());
            // Fallback order is the stored count, then the dimension's trial count whatever the
            // formula's trial flag, then 1; this differs from add mode, which uses the trial count
            // only for trial formulas.
            if (currentValue == null) {
                currentValue = (fd.getTrialCount() != null) ? fd.getTrialCount() : 1;
            }

            field.setValue(currentValue);
            field.setMin(0);
            field.setWidthFull();

            dimensionFields.put(fd.getPricingDimension().getCode(), field);
            formLayout.add(field);
            formLayout.setColspan(field, 2);
        }
    }

    private void populateFormBeanFromLicense() {
        formBean.setStatus(existingLicense.getStatus());
        formBean.setFormula(existingLicense.getSubscriptionFormula());
        formBean.setStartDate(existingLicense.getStartDate());
        formBean.setEndDate(existingLicense.getEndDate());
        formBean.setManuallyManaged(existingLicense.isManuallyManaged());

        Map<String, Integer> counts = existingLicense.getDimensionCountsMap();
        if (counts != null) {
            // Copied into a new map, so clearing the bean's counts in saveLicense does not clear
            // the map the license returned.
            formBean.setDimensionCounts(new HashMap<>(counts));
        }
    }

    private boolean saveLicense() {
        try {
            // Write form bean first to trigger validation
            binder.writeBean(formBean);
        } catch (ValidationException e) {
            // writeBean leaves the bean unchanged when any binding fails validation, so nothing is
            // saved.
            showError(Translations.translate("common.validation-error", "Please check all required fields"));
            return false;
        }

        // Extract dimension counts from fields
        formBean.getDimensionCounts().clear();
        for (Map.Entry<String, IntegerField> entry : dimensionFields.entrySet()) {
            Integer value = entry.getValue().getValue();
            if (value != null) {
                formBean.getDimensionCounts().put(entry.getKey(), value);
            }
        }

        // The mode fixed in the constructor chooses between creating and updating.
        return isEditMode ? updateExistingLicense() : createNewLicense();
    }

    private boolean createNewLicense() {
        // A missing or unsaved account (null id) stops creation before the service is called.
        if (account == null || account.getId() == null) {
            showError(Translations.translate("account.add-license.error.no-account", "No account selected"));
            return false;
        }

        try {
            // Defaults to today when no start date is set, although the binder already requires
            // one.
            LocalDate startDate = formBean.getStartDate() != null ? formBean.getStartDate() : LocalDate.now();

            License license;

            // If duration is selected, use the duration-based creation method
            if (formBean.getDuration() != null) {
                // Create ACTIVE license (price is set to 0 below)
                license = licenseService.createActiveLicense(
                    account,
                    formBean.getFormula(),
                    formBean.getDimensionCounts().isEmpty() ? null : formBean.getDimensionCounts(),
                    formBean.getDuration(),
                    startDate
                );
            } else {
                // No duration selected - use custom end date
                if (formBean.getEndDate() == null) {
                    // Repeats the validator's rule for the no-duration path, so the service is
                    // never called without an end date.
                    showError(Translations.translate("license.field.end-date-required",
                        "Please select an end date or choose a duration"));
                    return false;
                }

                // The service is called with a null duration, and this end date then replaces
                // whatever end date it produced.
                LocalDate endDate = formBean.getEndDate();

                // Create license with start date, then override with custom endDate
                license =
                    licenseService.createActiveLicense(account,
                        formBean.getFormula(),
                        formBean.getDimensionCounts().isEmpty() ? null : formBean.getDimensionCounts(),
                        null, // No duration - end date is set below
                        startDate
                    );

                // Set custom end date
                license.setEndDate(endDate);
            }

            // Set status from form field
            license.setStatus(formBean.getStatus());
            // Override price to 0 (no payment)
            license.setPrice(BigDecimal.ZERO);
            // Whatever price the service computed is replaced with zero for both the price and the
            // amount paid, along with the form's status and manually-managed flag.
            license.setPricePaid(BigDecimal.ZERO);
            license.setManuallyManaged(formBean.isManuallyManaged());

            // Persists the license together with all the overrides set above.
            licenseService.save(license);

            showSuccess(Translations.translate("account.add-license.success",
                    "License added successfully"));
            return true;

        } catch (Exception e) {
            // Any exception from creation or saving is caught and its message is shown; returning
            // false keeps the dialog open.
            showError(Translations.translate("account.add-license.error",
                    "Error adding license") + ": " + e.getMessage());
            return false;
        }
    }

    private boolean updateExistingLicense() {
        try {
            // Update dimension counts
            for (Map.Entry<String, Integer> entry : formBean.getDimensionCounts().entrySet()) {
                // Only dimensions with a non-empty field are written, so a dimension whose field
                // was emptied keeps its previously stored count.
                existingLicense.setDimensionCount(entry.getKey(), entry.getValue());
            }

            // Update status from form field
            existingLicense.setStatus(formBean.getStatus());

            // Update start/end dates from form fields
            existingLicense.setStartDate(formBean.getStartDate());
            // Dates are taken directly from the form; the validator has already required an end
            // date not before the start date.
            existingLicense.setEndDate(formBean.getEndDate());

            // The manually-managed flag is written as the checkbox stands, including turning it
            // off.
            existingLicense.setManuallyManaged(formBean.isManuallyManaged());

            // Saves the same license instance that was passed to the constructor, with the form
            // values applied to it.
            licenseService.save(existingLicense);

            showSuccess(Translations.translate("account.edit-license.success",
                    "License updated successfully"));
            return true;

        } catch (Exception e) {
            // Changes already applied to existingLicense before a failure stay on that in-memory
            // object.
            showError(Translations.translate("account.edit-license.error",
                    "Error updating license") + ": " + e.getMessage());
            return false;
        }
    }

    private void showError(String message) {
        // Error messages stay visible for 3000 ms at the bottom start of the screen.
        Notification.show(message, 3000, Notification.Position.BOTTOM_START)
            .addThemeVariants(NotificationVariant.ERROR);
    }

    private void showSuccess(String message) {
        // Uses the same 3000 ms duration and position as showError, with the success theme.
        Notification.show(message, 3000, Notification.Position.BOTTOM_START)
            .addThemeVariants(NotificationVariant.SUCCESS);
    }

}
