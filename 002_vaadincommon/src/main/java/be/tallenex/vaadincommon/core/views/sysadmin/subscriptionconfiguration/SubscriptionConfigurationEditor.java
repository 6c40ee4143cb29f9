/*
 * Builds the UI-scoped form for editing a SubscriptionConfiguration. The EditorView base gets the
 * entity class, and each @PropertyId names the bean property its field maps to. createFormLayout
 * creates the fields, which stay null until it runs. It puts name, description and display order
 * in a responsive form, then a heading and a second form for trial licenses. The trial duration
 * field starts disabled; a value change listener on the checkbox enables or disables it from then
 * on.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration;

import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.EditorView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;

/**
 * Editor form for subscription configurations.
 */
@SpringComponent
@UIScope
public class SubscriptionConfigurationEditor extends EditorView<SubscriptionConfiguration> {

    @PropertyId("name")
    private TextField nameField;

    @PropertyId("description")
    private TextArea descriptionField;

    @PropertyId("displayOrder")
    private IntegerField displayOrderField;

    @PropertyId("trialLicensesEnabled")
    private Checkbox trialLicensesEnabledCheckbox;

    @PropertyId("trialLicenseDurationDays")
    private IntegerField trialLicenseDurationDaysField;

    public SubscriptionConfigurationEditor() {
        // Passes the entity type the base editor works with.
        super(SubscriptionConfiguration.class);
    }

    @Override
    protected Component createFormLayout() {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setPadding(false);
        mainLayout.setSpacing(true);

        // Basic fields
        FormLayout formLayout = new FormLayout();
        // Below 500px the form has one column; from 500px on it has two, so fields added with
        // colspan 2 fill a whole row.
        formLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2)
        );

        // Name field
        nameField = new TextField(Translations.translate("subscription-configuration.field.name", "Name"));
        // Marks the field required and shows the indicator.
        nameField.setRequired(true);
        nameField.setRequiredIndicatorVisible(true);
        formLayout.add(nameField, 2);

        // Description field
        descriptionField = new TextArea(Translations.translate("subscription-configuration.field.description", "Description"));
        descriptionField.setHeight("100px");
        formLayout.add(descriptionField, 2);

        // Display order field
        displayOrderField = new IntegerField(Translations.translate("subscription-configuration.field.display-order", "Display Order"));
        // Starts at 0 so a new entry has a value; a bound bean may replace it.
        displayOrderField.setValue(0);
        displayOrderField.setStepButtonsVisible(true);
        // Added without a colspan, so in two-column mode it takes half a row.
        formLayout.add(displayOrderField);

        mainLayout.add(formLayout);

        // Trial Licenses Section
        H3 trialLicenseTitle = new H3(Translations.translate("subscription-configuration.trial-license-title", "Trial License Configuration"));
        trialLicenseTitle.getStyle().set("margin-top", "1.5rem");
        mainLayout.add(trialLicenseTitle);

        FormLayout trialLicenseLayout = new FormLayout();
        trialLicenseLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2)
        );

        // Trial licenses enabled checkbox
        trialLicensesEnabledCheckbox = new Checkbox(Translations.translate("subscription-configuration.field.trial-licenses-enabled", "Enable Trial Licenses"));
        // The lambda reads trialLicenseDurationDaysField when the event fires, not now, so
        // assigning that field a few lines below is enough. Vaadin fires this only on an actual
        // change, so loading a value equal to the current one leaves the enabled state as it is.
        trialLicensesEnabledCheckbox.addValueChangeListener(e ->
            trialLicenseDurationDaysField.setEnabled(e.getValue())
        );
        trialLicenseLayout.add(trialLicensesEnabledCheckbox, 2);

        // Trial license duration days field
        trialLicenseDurationDaysField = new IntegerField(Translations.translate("subscription-configuration.field.trial-duration-days", "Trial Duration (Days)"));
        // Default 30 lies inside the 1 to 365 day range set on the next two lines.
        trialLicenseDurationDaysField.setValue(30);
        trialLicenseDurationDaysField.setMin(1);
        trialLicenseDurationDaysField.setMax(365);
        trialLicenseDurationDaysField.setStepButtonsVisible(true);
        trialLicenseDurationDaysField.setHelperText(Translations.translate("subscription-configuration.field.trial-duration-helper", "Number of days a trial license will be valid"));
        // Matches the checkbox, which starts unchecked; the listener enables the field when the
        // checkbox turns true.
        trialLicenseDurationDaysField.setEnabled(false); // Disabled by default
        trialLicenseLayout.add(trialLicenseDurationDaysField);

        mainLayout.add(trialLicenseLayout);

        // The caller receives the outer layout holding both forms and the trial heading.
        return mainLayout;
    }
}
