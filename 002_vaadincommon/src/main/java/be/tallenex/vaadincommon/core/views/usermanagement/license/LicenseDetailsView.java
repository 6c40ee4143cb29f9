/*
 * Shows a license read-only: the form uses a responsive layout, and createLicenseDetailsComponent
 * builds a stack of translated lines for status, formula name, price in EUR, and start and end
 * dates. When there is no license, it returns a single message instead. setModel passes the
 * model's bean to that builder once the superclass has taken the model.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.license;

import be.tallenex.vaadincommon.core.data.License;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.SubscriptionTranslationService;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.time.format.DateTimeFormatter;

public class LicenseDetailsView extends EditorView<License> {

    private final SubscriptionTranslationService translations;

    public LicenseDetailsView(SubscriptionTranslationService translations) {
        super(License.class, true);
        this.translations = translations;
        init();
    }

    @Override
    protected Component createFormLayout() {
        FormLayout formLayout = new FormLayout();
        
        // One column below 500px of width, two columns from 500px up.
        formLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2)
        );
        
        return formLayout;
    }
    
    /**
     * Creates a read-only component that displays license details.
     * 
     * @param license The license to display, may be {@code null}.
     * @return A component displaying license details or a message when no license exists.
     */
    public Component createLicenseDetailsComponent(License license) {
        // A null license gets the translated no-license prompt instead of the details layout.
        if (license == null) {
            return new Span(
                Translations.translate("license.no-license", "You don't have an active license. Please select a subscription formula below."));
        }
        
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setPadding(false);
        
        Div statusDiv = new Div();
        statusDiv.add(new Span(Translations.translate("license.status", "Status") + ": " + license.getStatus()));
        layout.add(statusDiv);
        
        // The formula must be non-null here, since both its translated name and its price are read
        // from it without a check.
        layout.add(new Span(Translations.translate("license.formula", "Formula") + ": " +
                translations.formulaName(license.getSubscriptionFormula())));
        layout.add(new Span(Translations.translate("license.price", "Price") + ": " +
                license.getSubscriptionFormula().getPrice() + " EUR"));
        
        // Day and month are zero-padded to two digits and the year has four, joined by hyphens.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        // Start and end dates are formatted without a null check, so both must be set on any
        // license shown.
        layout.add(new Span(Translations.translate("license.start-date", "Start Date") + ": " + license.getStartDate().format(formatter)));
        layout.add(new Span(Translations.translate("license.end-date", "End Date") + ": " + license.getEndDate().format(formatter)));
        
        return layout;
    }
    
    @Override
    public void setModel(DetailModel<License> model) {
        // The superclass receives the model first; a null bean then yields the no-license message.
        super.setModel(model);
        createLicenseDetailsComponent(model.getBean());
    }
}
