/*
 * Provides the edit form for a LicenseDuration, with name, duration, discount, display-order and
 * active fields, placed beside a SubscriptionTranslationEditor. The fields carry @PropertyId names
 * that match the bean's properties. When a model is set, the translation editor first loads the
 * rows for the bean's id, and only then is the model handed to the base editor. The translation
 * editor also takes part in the base class's dirty tracking.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.licenseduration;

import be.tallenex.vaadincommon.core.data.LicenseDuration;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.DecimalField;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration.SubscriptionTranslationEditor;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;

import java.math.BigDecimal;

public class LicenseDurationEditor extends EditorView<LicenseDuration> {

    /**
     * The form fields are not final because createFormLayout creates them rather than the
     * constructor.
     */
    @PropertyId("name")
    private TextField nameField;

    @PropertyId("durationMonths")
    private IntegerField durationMonthsField;

    @PropertyId("discountPercentage")
    private DecimalField discountPercentageField;

    @PropertyId("active")
    private Checkbox activeCheckbox;

    @PropertyId("displayOrder")
    private IntegerField displayOrderField;

    private final SubscriptionTranslationEditor translations;

    /**
     * The translation editor is stored before init() so that any form building init() triggers can
     * call translations.besides. It is passed to addDirtyTrackingToFields after init(), when the
     * form exists.
     */
    public LicenseDurationEditor(SubscriptionTranslationEditor translations) {
        super(LicenseDuration.class, true);
        this.translations = translations;
        init();
        addDirtyTrackingToFields(translations);
    }

    @Override
    public void setModel(DetailModel<LicenseDuration> model) {
        // A null model or a model with no bean loads translations with a null id.
        translations.load(model != null && model.getBean() != null ? model.getBean().getId() : null);
        // Translations are loaded before the base class receives the model.
        super.setModel(model);
    }

    @Override
    protected Component createFormLayout() {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setPadding(false);
        mainLayout.setSpacing(true);

        FormLayout formLayout = new FormLayout();
        // Gives one column below a 500px width and two columns from 500px up.
        formLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2)
        );

        // Name field - spans both columns
        nameField = new TextField(Translations.translate("license-duration.field.name", "Name"));
        nameField.setRequired(true);
        nameField.setRequiredIndicatorVisible(true);
        nameField.setHelperText(Translations.translate("license-duration.field.name-helper",
                "Display name (e.g., 'Monthly', 'Half-yearly', 'Annual')"));
        // The name spans both columns; the other fields take one column each.
        formLayout.add(nameField, 2);

        // Duration months
        durationMonthsField = new IntegerField(Translations.translate("license-duration.field.duration-months", "Duration (months)"));
        durationMonthsField.setRequired(true);
        durationMonthsField.setRequiredIndicatorVisible(true);
        // Allows a minimum of 1 month, so a zero-length duration is below the allowed range.
        durationMonthsField.setMin(1);
        durationMonthsField.setStepButtonsVisible(true);
        durationMonthsField.setHelperText(Translations.translate("license-duration.field.duration-months-helper",
                "License duration in months (e.g., 1, 6, 12)"));
        formLayout.add(durationMonthsField);

        // Discount percentage
        discountPercentageField = new DecimalField(Translations.translate("license-duration.field.discount-percentage", "Discount (%)"));
        discountPercentageField.setRequired(true);
        discountPercentageField.setRequiredIndicatorVisible(true);
        // New records start at a discount of 0.
        discountPercentageField.setValue(BigDecimal.ZERO);
        discountPercentageField.setHelperText(Translations.translate("license-duration.field.discount-percentage-helper",
                "Discount percentage (0-100). E.g., 10 = 10% discount"));
        formLayout.add(discountPercentageField);

        // Display order
        displayOrderField = new IntegerField(Translations.translate("license-duration.field.display-order", "Display Order"));
        displayOrderField.setMin(0);
        // Display order starts at 0, and the field allows no value below 0.
        displayOrderField.setValue(0);
        displayOrderField.setStepButtonsVisible(true);
        displayOrderField.setHelperText(Translations.translate("license-duration.field.display-order-helper",
                "Order in which durations are displayed"));
        formLayout.add(displayOrderField);

        // Active checkbox
        activeCheckbox = new Checkbox(Translations.translate("license-duration.field.active", "Active"));
        // New durations are active by default.
        activeCheckbox.setValue(true);
        activeCheckbox.setHelperText(Translations.translate("license-duration.field.active-helper",
                "Only active durations can be selected by users"));
        formLayout.add(activeCheckbox);

        mainLayout.add(formLayout);

        // Returns the form wrapped by the translation editor, so translations appear beside the
        // fields.
        return translations.besides(mainLayout);
    }

    /**
     * Returns the same translation editor instance that was passed to the constructor.
     */
    public SubscriptionTranslationEditor translations() {
        return translations;
    }
}
