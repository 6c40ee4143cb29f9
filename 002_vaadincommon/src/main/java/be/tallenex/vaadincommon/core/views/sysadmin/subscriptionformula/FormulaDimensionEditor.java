/*
 * Edits the pricing dimensions attached to one subscription formula, as a header with an add
 * button above an accordion holding one panel per dimension. setFormula copies the formula's
 * dimensions into a working list and rebuilds the accordion from it. Adding, removing and
 * trial-count edits change that list or its elements, and each change runs notifyChange so the
 * owner can react. The formula's own dimensions collection is rewritten only when
 * updateDimensionsInFormula is called. setFormula with a non-null formula must come before the add
 * button is clicked, because the click reads that formula's configuration.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionformula;

import be.tallenex.vaadincommon.core.data.PricingDimension;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaDimension;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaPriceTier;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.PricingDimensionService;

import com.vaadin.flow.component.accordion.Accordion;
import com.vaadin.flow.component.accordion.AccordionPanel;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaDimensionEditor extends VerticalLayout {
    private static final Logger log = LoggerFactory.getLogger(FormulaDimensionEditor.class);
    
    private final PricingDimensionService pricingDimensionService;
    /**
     * Working list that the accordion is always built from. It holds the same dimension objects as
     * the formula's collection, so trial-count edits reach them at once, while added or removed
     * dimensions stay here until updateDimensionsInFormula.
     */
    private final List<SubscriptionFormulaDimension> formulaDimensions;
    
    /**
     * Null until setFormula is called. The add button and updateDimensionsInFormula both read this
     * field.
     */
    private SubscriptionFormula formula;
    private Runnable onChangeCallback;
    
    private Accordion dimensionsAccordion;

    public FormulaDimensionEditor(PricingDimensionService pricingDimensionService) {
        this.pricingDimensionService = pricingDimensionService;
        this.formulaDimensions = new ArrayList<>();
        
        setPadding(false);
        setSpacing(true);
        
        initLayout();
    }

    private void initLayout() {
        // Header with title and add button
        HorizontalLayout header = new HorizontalLayout();
        header.setWidthFull();
        header.setJustifyContentMode(JustifyContentMode.BETWEEN);
        header.setAlignItems(Alignment.CENTER);
        
        H4 title = new H4(Translations.translate("subscription-management.dimensions.title", "Pricing Dimensions"));
        
        Button addButton = new Button(Translations.translate("subscription-management.dimensions.add", "Add Dimension"), 
            VaadinIcon.PLUS.create());
        addButton.addThemeVariants(ButtonVariant.PRIMARY, ButtonVariant.SMALL);
        // The configuration is read at click time, so a click while formula is null throws a
        // NullPointerException.
        addButton.addClickListener(e -> openAddDimensionDialog(formula.getSubscriptionConfiguration()));

        header.add(title, addButton);
        add(header);
        
        // Info text
        Span infoText = new Span(Translations.translate("subscription-management.dimensions.info", 
            "Add pricing dimensions to define what this formula charges for. Each dimension can have its own price tiers."));
        infoText.getStyle().set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");
        infoText.getStyle().set("color", "var(--vaadin-text-color-secondary)");
        add(infoText);
        
        // Accordion for dimensions
        dimensionsAccordion = new Accordion();
        dimensionsAccordion.setWidthFull();
        add(dimensionsAccordion);
    }

    public void setFormula(SubscriptionFormula formula) {
        this.formula = formula;
        // The working list is replaced only when the formula has a dimensions collection.
        // Otherwise the previous entries stay and are displayed again.
        if (formula != null && formula.getDimensions() != null) {
            formulaDimensions.clear();
            formulaDimensions.addAll(formula.getDimensions());
        }
        refreshDimensionsDisplay();
    }
    
    /**
     * Set a callback to be called when dimensions change
     */
    public void setOnChangeCallback(Runnable callback) {
        this.onChangeCallback = callback;
    }
    
    /**
     * Get the list of formula dimensions (with their price tiers)
     */
    public List<SubscriptionFormulaDimension> getFormulaDimensions() {
        // Returns a copy, so callers can't change the working list, though the elements are the
        // shared dimension objects.
        return new ArrayList<>(formulaDimensions);
    }

    private void openAddDimensionDialog(SubscriptionConfiguration activeConfig) {
        Dialog dialog = new Dialog();
        dialog.setHeaderTitle(Translations.translate("subscription-management.dimensions.add", "Add Pricing Dimension"));
        
        VerticalLayout dialogLayout = new VerticalLayout();
        dialogLayout.setPadding(false);
        dialogLayout.setSpacing(true);
        
        // Only active dimensions of the formula's configuration are offered. The removeIf below
        // needs this list to be mutable, and it drops any dimension whose id matches one already
        // in the working list.
        List<PricingDimension> availableDimensions = pricingDimensionService.findAllActive(activeConfig);
        
        // Filter out already added dimensions
        availableDimensions.removeIf(dim -> 
            formulaDimensions.stream().anyMatch(fd -> fd.getPricingDimension().getId().equals(dim.getId())));
        
        // With nothing left to add, the dialog shows only a message and a close button, so no
        // combo box is created.
        if (availableDimensions.isEmpty()) {
            Span noDimensionsText = new Span(Translations.translate("subscription-management.dimensions.none-available",
                "All available dimensions have been added. Create new dimensions in the system settings."));
            dialogLayout.add(noDimensionsText);
            
            Button closeButton = new Button(Translations.translate("common.close", "Close"), e -> dialog.close());
            dialogLayout.add(closeButton);
        } else {
            ComboBox<PricingDimension> dimensionCombo = new ComboBox<>(
                Translations.translate("subscription-management.dimensions.select", "Select Dimension"));
            dimensionCombo.setItems(availableDimensions);
            dimensionCombo.setItemLabelGenerator(PricingDimension::getName);
            dimensionCombo.setWidthFull();
            dialogLayout.add(dimensionCombo);
            
            HorizontalLayout buttonsLayout = new HorizontalLayout();
            
            Button cancelButton = new Button(Translations.translate("common.cancel", "Cancel"), 
                e -> dialog.close());
            
            // With no selection the dialog stays open and an error notification shows for 3000 ms.
            // Otherwise the dimension is added and the dialog closes.
            Button addButton = new Button(Translations.translate("common.add", "Add"), e -> {
                PricingDimension selected = dimensionCombo.getValue();
                if (selected != null) {
                    addDimension(selected);
                    dialog.close();
                } else {
                    Notification.show(Translations.translate("subscription-management.dimensions.select-required", 
                        "Please select a dimension"), 3000, Notification.Position.MIDDLE)
                        .addThemeVariants(NotificationVariant.ERROR);
                }
            });
            addButton.addThemeVariants(ButtonVariant.PRIMARY);
            
            buttonsLayout.add(cancelButton, addButton);
            dialogLayout.add(buttonsLayout);
        }
        
        dialog.add(dialogLayout);
        dialog.open();
    }

    private void addDimension(PricingDimension pricingDimension) {
        SubscriptionFormulaDimension formulaDimension = new SubscriptionFormulaDimension();
        // The back-reference is set now and set again by updateDimensionsInFormula, which covers
        // dimensions loaded from the formula as well.
        formulaDimension.setSubscriptionFormula(formula);
        formulaDimension.setPricingDimension(pricingDimension);
        // New dimensions start as required. No control in this editor changes that flag.
        formulaDimension.setRequired(true);
        // Order one above the highest existing order, so the new dimension goes last: with
        // existing orders 0 and 2 it gets 3, and with none it gets 0.
        formulaDimension.setDisplayOrder(formulaDimensions.stream()
            .mapToInt(SubscriptionFormulaDimension::getDisplayOrder).max().orElse(-1) + 1);
        
        // The list must change before the refresh, or the new panel would not appear. Listeners
        // are notified only after the display matches the list.
        formulaDimensions.add(formulaDimension);
        refreshDimensionsDisplay();
        notifyChange();

        Notification.show(Translations.translate("subscription-management.dimensions.added", "Dimension added"), 
            3000, Notification.Position.BOTTOM_START)
            .addThemeVariants(NotificationVariant.SUCCESS);
    }

    private void removeDimension(SubscriptionFormulaDimension formulaDimension) {
        // List.remove drops the first element equal to the given dimension, and the whole
        // accordion is then rebuilt without it.
        formulaDimensions.remove(formulaDimension);
        refreshDimensionsDisplay();
        notifyChange();

        Notification.show(Translations.translate("subscription-management.dimensions.removed", "Dimension removed"), 
            3000, Notification.Position.BOTTOM_START)
            .addThemeVariants(NotificationVariant.SUCCESS);
    }

    private void refreshDimensionsDisplay() {
        // Closing first collapses any open panel. The children are copied with toList so that
        // removing them does not change the collection being streamed. Because every panel is
        // rebuilt, open or closed state is not kept across refreshes.
        dimensionsAccordion.close();
        dimensionsAccordion.getChildren().toList().forEach(component -> dimensionsAccordion.remove(component));
        
        for (SubscriptionFormulaDimension formulaDimension : formulaDimensions) {
            // createDimensionPanel already attaches its panel through Accordion.add(summary,
            // content) and returns it.
            AccordionPanel panel = createDimensionPanel(formulaDimension);
            dimensionsAccordion.add(panel);
        }
    }

    private AccordionPanel createDimensionPanel(SubscriptionFormulaDimension formulaDimension) {
        PricingDimension dimension = formulaDimension.getPricingDimension();
        String summary = dimension.getName();
        
        // For a dimension named Users with three tiers the summary reads "Users (3 tiers)". The
        // count is fixed when the panel is built and changes only when the accordion is rebuilt.
        if (formulaDimension.hasPriceTiers()) {
            summary += " (" + formulaDimension.getPriceTiers().size() + " " + 
                       Translations.translate("subscription-management.dimensions.tiers", "tiers") + ")";
        }

        VerticalLayout content = new VerticalLayout();
        content.setPadding(false);
        content.setSpacing(true);

        // Dimension description
        if (dimension.getDescription() != null && !dimension.getDescription().isEmpty()) {
            Span description = new Span(dimension.getDescription());
            description.getStyle().set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");
            description.getStyle().set("color", "var(--vaadin-text-color-secondary)");
            content.add(description);
        }
        
        // Trial count field (for trial license formulas)
        IntegerField trialCountField = new IntegerField(
            Translations.translate("subscription-management.dimension.trial-count", "Trial Count"));
        trialCountField.setHelperText(
            Translations.translate("subscription-management.dimension.trial-count-helper", 
                "Default count for this dimension in trial licenses (required for trial formulas)"));
        trialCountField.setMin(0);
        trialCountField.setWidthFull();
        // A null trial count is shown as 1. The value is set before the listener is added, so this
        // default is never written back and the entity's trial count stays null until the user
        // edits the field.
        trialCountField.setValue(formulaDimension.getTrialCount() != null ? formulaDimension.getTrialCount() : 1);
        trialCountField.addValueChangeListener(e -> {
            // Any edit is written straight to the shared dimension object, including null when the
            // field is cleared. setMin(0) only limits what the field accepts.
            formulaDimension.setTrialCount(e.getValue());
            notifyChange();
        });
        content.add(trialCountField);

        // Price tier editor for this dimension
        DimensionPriceTierEditor tierEditor = new DimensionPriceTierEditor(formulaDimension);
        // Tier changes made in the nested editor go through this editor's callback, so the owner
        // gets one notification path.
        tierEditor.setOnChangeCallback(this::notifyChange);
        content.add(tierEditor);
        
        // Remove dimension button
        Button removeButton = new Button(
            Translations.translate("subscription-management.dimensions.remove", "Remove Dimension"),
            VaadinIcon.TRASH.create());
        removeButton.addThemeVariants(ButtonVariant.ERROR, ButtonVariant.SMALL);
        // A new confirmation dialog is built on each click. Nothing is removed unless Confirm is
        // pressed.
        removeButton.addClickListener(e -> {
            Dialog confirmDialog = new Dialog();
            confirmDialog.setHeaderTitle(Translations.translate("common.confirm", "Confirm"));
            
            VerticalLayout confirmLayout = new VerticalLayout();
            confirmLayout.add(new Span(Translations.translate("subscription-management.dimensions.remove-confirm", 
                "Are you sure you want to remove this dimension and all its price tiers?")));
            
            HorizontalLayout buttons = new HorizontalLayout();
            Button cancelBtn = new Button(Translations.translate("common.cancel", "Cancel"), 
                ev -> confirmDialog.close());
            Button confirmBtn = new Button(Translations.translate("common.confirm", "Confirm"), 
                ev -> {
                    // removeDimension rebuilds the accordion, which discards this panel along with
                    // its trial-count field and tier editor.
                    removeDimension(formulaDimension);
                    confirmDialog.close();
                });
            confirmBtn.addThemeVariants(ButtonVariant.ERROR);
            buttons.add(cancelBtn, confirmBtn);
            
            confirmLayout.add(buttons);
            confirmDialog.add(confirmLayout);
            confirmDialog.open();
        });
        content.add(removeButton);

        // Accordion.add(summary, content) builds the panel, attaches it and returns it.
        return dimensionsAccordion.add(summary, content);
    }

    private void notifyChange() {
        // The callback is optional. Without one, changes are only reflected in the display and the
        // working list.
        if (onChangeCallback != null) {
            onChangeCallback.run();
        }
    }
    
    /**
     * Update the formula's dimensions collection from the internal dimensions list
     */
    public void updateDimensionsInFormula() {
        if (formula != null) {
            // The formula's collection is cleared and refilled in working-list order, so removed
            // dimensions disappear and added ones join it. This assumes getDimensions is not null.
            formula.getDimensions().clear();
            for (SubscriptionFormulaDimension formulaDimension : formulaDimensions) {
                // Set back-reference to formula
                formulaDimension.setSubscriptionFormula(formula);
                
                // Make sure back-references for price tiers are set
                for (SubscriptionFormulaPriceTier tier : formulaDimension.getPriceTiers()) {
                    // Each tier is pointed at its owning dimension and at that dimension's pricing
                    // dimension, so the tier and dimension references stay consistent before the
                    // formula is handed on.
                    tier.setFormulaDimension(formulaDimension);
                    tier.setPricingDimension(formulaDimension.getPricingDimension());
                }
                
                formula.getDimensions().add(formulaDimension);
            }
            // The logged count is the size of the working list, which matches the formula's
            // collection after the loop.
            log.info("Updated {} dimensions in formula", formulaDimensions.size());
        } else {
            // With no formula set, nothing is written and only a warning is logged.
            log.warn("formula is NULL in updateDimensionsInFormula!");
        }
    }
}
