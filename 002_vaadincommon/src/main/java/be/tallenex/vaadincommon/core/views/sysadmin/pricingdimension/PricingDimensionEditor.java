/*
 * Edits one PricingDimension in a form, with a translation panel beside it. Each @PropertyId names
 * the bean property its field maps to, as Vaadin's Binder uses for instance-field binding. The
 * fields are created in createFormLayout, and that method reads the translations field, so the
 * constructor assigns translations before calling init(). Each time a model is set, the
 * translation panel loads the texts for that bean's id before the form takes the bean.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.pricingdimension;

import be.tallenex.vaadincommon.core.data.PricingDimension;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;
import be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration.SubscriptionTranslationEditor;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;

public class PricingDimensionEditor extends EditorView<PricingDimension> {

    /**
     * The property names must match PricingDimension's properties exactly; the fields are not
     * final because createFormLayout assigns them after construction.
     */
    @PropertyId("code")
    private TextField codeField;

    @PropertyId("name")
    private TextField nameField;

    @PropertyId("description")
    private TextArea descriptionField;

    @PropertyId("unit")
    private TextField unitField;

    @PropertyId("unitPlural")
    private TextField unitPluralField;

    @PropertyId("active")
    private Checkbox activeCheckbox;

    @PropertyId("displayOrder")
    private IntegerField displayOrderField;

    private final SubscriptionTranslationEditor translations;

    public PricingDimensionEditor(SubscriptionTranslationEditor translations) {
        super(PricingDimension.class, true);
        this.translations = translations;
        // Must follow the assignment above, since building the form calls translations.besides.
        init();
        // Add dirty tracking to all fields including translations
        addDirtyTrackingToFields(translations);
    }

    /**
     * Translations load before super.setModel; a null model, a null bean, or a bean without an id
     * passes null, as happens for a new dimension.
     */
    @Override
    public void setModel(be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel<PricingDimension> model) {
        // Reload translations when model changes
        translations.load(model != null && model.getBean() != null ? model.getBean().getId() : null);
        super.setModel(model);
    }

    @Override
    protected Component createFormLayout() {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setPadding(false);
        mainLayout.setSpacing(true);

        FormLayout formLayout = new FormLayout();
        // Below 500px the form has one column; from 500px it has two, and the description below
        // spans both.
        formLayout.setResponsiveSteps(
            new FormLayout.ResponsiveStep("0", 1),
            new FormLayout.ResponsiveStep("500px", 2)
        );

        // Only the required marker is set here; the uniqueness that the helper text mentions is
        // not checked in this editor.
        codeField = new TextField(Translations.translate("pricing-dimension.field.code", "Code"));
        codeField.setRequired(true);
        codeField.setRequiredIndicatorVisible(true);
        codeField.setHelperText(Translations.translate("pricing-dimension.field.code-helper", "Unique identifier (e.g., 'users', 'properties', 'projects')"));
        formLayout.add(codeField);

        nameField = new TextField(Translations.translate("pricing-dimension.field.name", "Name"));
        nameField.setRequired(true);
        nameField.setRequiredIndicatorVisible(true);
        nameField.setHelperText(Translations.translate("pricing-dimension.field.name-helper", "Display name (e.g., 'Users', 'Properties', 'Projects')"));
        formLayout.add(nameField);

        descriptionField = new TextArea(Translations.translate("pricing-dimension.field.description", "Description"));
        descriptionField.setHelperText(Translations.translate("pricing-dimension.field.description-helper", "What does this dimension represent?"));
        formLayout.add(descriptionField, 2);

        unitField = new TextField(Translations.translate("pricing-dimension.field.unit", "Unit (singular)"));
        unitField.setRequired(true);
        unitField.setRequiredIndicatorVisible(true);
        unitField.setHelperText(Translations.translate("pricing-dimension.field.unit-helper", "Singular form (e.g., 'user', 'property', 'project')"));
        formLayout.add(unitField);

        unitPluralField = new TextField(Translations.translate("pricing-dimension.field.unit-plural", "Unit (plural)"));
        unitPluralField.setRequired(true);
        unitPluralField.setRequiredIndicatorVisible(true);
        unitPluralField.setHelperText(Translations.translate("pricing-dimension.field.unit-plural-helper", "Plural form (e.g., 'users', 'properties', 'projects')"));
        formLayout.add(unitPluralField);

        displayOrderField = new IntegerField(Translations.translate("pricing-dimension.field.display-order", "Display Order"));
        // Zero is both the lowest allowed value and the starting value shown before any bean is
        // bound.
        displayOrderField.setMin(0);
        displayOrderField.setValue(0);
        displayOrderField.setStepButtonsVisible(true);
        displayOrderField.setHelperText(Translations.translate("pricing-dimension.field.display-order-helper", "Order in which dimensions are displayed"));
        formLayout.add(displayOrderField);

        activeCheckbox = new Checkbox(Translations.translate("pricing-dimension.field.active", "Active"));
        // New forms start out active; the helper text says the checkbox limits use in formulas,
        // but this editor does not enforce that.
        activeCheckbox.setValue(true);
        activeCheckbox.setHelperText(Translations.translate("pricing-dimension.field.active-helper", "Only active dimensions can be used in new formulas"));
        formLayout.add(activeCheckbox);

        mainLayout.add(formLayout);

        // The translation editor wraps the form, so both appear together as the editor's content.
        return translations.besides(mainLayout);
    }

    /**
     * PricingDimensionLayout uses this accessor after a save to store the translations under the
     * saved dimension's id.
     */
    public SubscriptionTranslationEditor translations() {
        return translations;
    }
}
