/*
 * Shows a subscription formula's price tiers in a grid and lets the user add, edit and delete them
 * through a modal dialog. All edits act on a private working list that setFormula fills from the
 * formula; each successful save re-sorts that list, and each save or delete redraws the grid and
 * runs the registered change callback. Saving an existing tier changes that tier object in place,
 * while adding creates a new object and appends it. Input is checked in validateTierInput before
 * anything is stored, including an inclusive-range overlap test against every other tier.
 * getPriceTiers hands callers a copy of the list.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionformula;

import be.tallenex.vaadincommon.core.data.SubscriptionFormula;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaPriceTier;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.DecimalField;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Component for managing subscription formula price tiers.
 * Provides a grid for displaying tiers and a dialog for add/edit operations.
 */
public class PriceTierEditor extends VerticalLayout {

    /**
     * Bound to priceTiers itself through refreshGrid, so the grid shows the working list and must
     * be redrawn after every change to it.
     */
    private final Grid<SubscriptionFormulaPriceTier> grid;
    /**
     * Working copy of the tiers being edited. sortTiers reorders it after setFormula and after
     * each save; delete keeps the remaining order.
     */
    private final List<SubscriptionFormulaPriceTier> priceTiers = new ArrayList<>();

    private SubscriptionFormula formula;
    /**
     * Runs after a save or a delete, but not when setFormula loads tiers; it may be null.
     */
    private Runnable onChangeCallback;

    public PriceTierEditor() {
        setPadding(false);
        setSpacing(true);

        // Header with add button
        var header = new HorizontalLayout();
        header.setWidthFull();
        header.setJustifyContentMode(JustifyContentMode.BETWEEN);
        header.setAlignItems(Alignment.CENTER);

        var title = new H4(Translations.translate("subscription-management.price-tiers.title", "Price Tiers"));

        var addButton = new Button(
                Translations.translate("subscription-management.price-tiers.add", "Add Tier"),
                VaadinIcon.PLUS.create());
        addButton.addThemeVariants(ButtonVariant.PRIMARY, ButtonVariant.SMALL);
        // Passing null puts the dialog in add mode.
        addButton.addClickListener(e -> openTierDialog(null));

        header.add(title, addButton);
        add(header);

        // Info text
        var infoText = new Span(Translations.translate("subscription-management.price-tiers.info",
                "Define different prices per user based on user count ranges. Leave 'To User Count' empty for unlimited."));
        infoText.getStyle().set("font-size", "var(--aura-font-size-s, var(--lumo-font-size-s))");
        infoText.getStyle().set("color", "var(--vaadin-text-color-secondary)");
        add(infoText);

        // Grid
        grid = new Grid<>(SubscriptionFormulaPriceTier.class, false);
        grid.setHeight("300px");
        // Keeps the fixed 300px height so a long tier list scrolls inside the grid instead of
        // growing the layout.
        grid.setAllRowsVisible(false);

        grid.addColumn(SubscriptionFormulaPriceTier::getFromUserCount)
                .setHeader(Translations.translate("subscription-management.price-tiers.from", "From Users"))
                .setAutoWidth(true)
                .setSortable(true);

        // A null upper bound means the tier has no limit, so it is shown as an infinity sign.
        grid.addColumn(tier -> tier.getToUserCount() != null ? tier.getToUserCount().toString() : "\u221e")
                .setHeader(Translations.translate("subscription-management.price-tiers.to", "To Users"))
                .setAutoWidth(true)
                .setSortable(true);

        grid.addColumn(tier -> "\u20ac" + tier.getPricePerUser())
                .setHeader(Translations.translate("subscription-management.price-tiers.price", "Price per User"))
                .setAutoWidth(true);

        grid.addColumn(SubscriptionFormulaPriceTier::getDisplayRange)
                .setHeader(Translations.translate("subscription-management.price-tiers.range", "Range"))
                .setAutoWidth(true);

        // Each row gets its own buttons that capture that row's tier object, so edit and delete
        // act on that exact instance.
        grid.addColumn(new ComponentRenderer<>(tier -> {
            var actions = new HorizontalLayout();
            actions.setSpacing(true);

            var editButton = new Button(VaadinIcon.EDIT.create());
            editButton.addThemeVariants(ButtonVariant.SMALL, ButtonVariant.TERTIARY);
            editButton.addClickListener(e -> openTierDialog(tier));

            var deleteButton = new Button(VaadinIcon.TRASH.create());
            deleteButton.addThemeVariants(ButtonVariant.SMALL, ButtonVariant.TERTIARY, ButtonVariant.ERROR);
            deleteButton.addClickListener(e -> deleteTier(tier));

            actions.add(editButton, deleteButton);
            return actions;
        })).setHeader(Translations.translate("common.actions", "Actions")).setAutoWidth(true).setFlexGrow(0);

        add(grid);

        // Initialize empty grid
        refreshGrid();
    }

    /**
     * Sets the formula to edit tiers for.
     */
    public void setFormula(SubscriptionFormula formula) {
        this.formula = formula;
        // A null formula or a null tier list leaves the current working list untouched, but the
        // grid is still redrawn.
        if (formula != null && formula.getPriceTiers() != null) {
            priceTiers.clear();
            priceTiers.addAll(formula.getPriceTiers());
            sortTiers();
        }
        refreshGrid();
    }

    /**
     * Sets a callback to be invoked when tiers change.
     */
    public void setOnChangeCallback(Runnable callback) {
        this.onChangeCallback = callback;
    }

    /**
     * Returns the current list of price tiers.
     */
    public List<SubscriptionFormulaPriceTier> getPriceTiers() {
        // Returns a new list so callers cannot add or remove entries in the working list, though
        // the tier objects inside are the same instances.
        return new ArrayList<>(priceTiers);
    }

    /**
     * Opens the dialog for adding or editing a tier.
     *
     * @param existingTier null for add, otherwise the tier to edit
     */
    private void openTierDialog(SubscriptionFormulaPriceTier existingTier) {
        var dialog = new Dialog();
        dialog.setHeaderTitle(existingTier == null
                ? Translations.translate("subscription-management.price-tiers.add", "Add Price Tier")
                : Translations.translate("subscription-management.price-tiers.edit", "Edit Price Tier"));

        var formLayout = new FormLayout();
        // A single column at every width, so the fields always stack vertically.
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));

        var fromField = new IntegerField(
                Translations.translate("subscription-management.price-tiers.from", "From User Count"));
        fromField.setMin(1);
        fromField.setStepButtonsVisible(true);
        fromField.setRequired(true);
        fromField.setRequiredIndicatorVisible(true);
        if (existingTier != null) {
            // In edit mode every field starts from the tier's current values; in add mode they
            // start from computed defaults.
            fromField.setValue(existingTier.getFromUserCount());
        } else {
            // Suggest next available value
            fromField.setValue(suggestNextFromUserCount());
        }

        var toField = new IntegerField(
                Translations.translate("subscription-management.price-tiers.to", "To User Count"));
        toField.setMin(1);
        toField.setStepButtonsVisible(true);
        toField.setHelperText(Translations.translate("subscription-management.price-tiers.to-helper",
                "Leave empty for unlimited"));
        // An unlimited tier leaves this field empty, and an empty field is read back as null,
        // meaning no upper bound.
        if (existingTier != null && existingTier.getToUserCount() != null) {
            toField.setValue(existingTier.getToUserCount());
        }

        var priceField = new DecimalField(
                Translations.translate("subscription-management.price-tiers.price", "Price per User"));
        priceField.setPrefixComponent(new Span("\u20ac"));
        priceField.setRequired(true);
        priceField.setRequiredIndicatorVisible(true);
        if (existingTier != null) {
            priceField.setValue(existingTier.getPricePerUser());
        } else {
            priceField.setValue(BigDecimal.ZERO);
        }

        var displayOrderField = new IntegerField(
                Translations.translate("subscription-management.price-tiers.display-order", "Display Order"));
        displayOrderField.setMin(0);
        displayOrderField.setStepButtonsVisible(true);
        if (existingTier != null) {
            displayOrderField.setValue(existingTier.getDisplayOrder());
        } else {
            // A new tier defaults to the current tier count as its display order; with three tiers
            // it gets 3 and sorts after tiers ordered 0 to 2.
            displayOrderField.setValue(priceTiers.size());
        }

        formLayout.add(fromField, toField, priceField, displayOrderField);

        // Dialog buttons
        var cancelButton = new Button(Translations.translate("common.cancel", "Cancel"), e -> dialog.close());

        var saveButton = new Button(Translations.translate("common.save", "Save"), e -> {
            // If validation fails, the error notification is shown and the dialog stays open so
            // the user can correct the input.
            if (validateTierInput(fromField, toField, priceField, existingTier)) {
                // Display order is not validated, so it may be null if the field was cleared;
                // sortTiers places null orders last.
                saveTier(existingTier, fromField.getValue(), toField.getValue(),
                        priceField.getValue(), displayOrderField.getValue());
                dialog.close();
            }
        });
        saveButton.addThemeVariants(ButtonVariant.PRIMARY);

        var buttonsLayout = new HorizontalLayout(cancelButton, saveButton);
        buttonsLayout.setJustifyContentMode(JustifyContentMode.END);

        var dialogLayout = new VerticalLayout(formLayout, buttonsLayout);
        dialogLayout.setPadding(false);
        dialogLayout.setSpacing(true);

        dialog.add(dialogLayout);
        dialog.open();
    }

    /**
     * Validates the tier input.
     */
    private boolean validateTierInput(IntegerField fromField, IntegerField toField,
            DecimalField priceField, SubscriptionFormulaPriceTier existingTier) {
        Integer from = fromField.getValue();
        Integer to = toField.getValue();
        BigDecimal price = priceField.getValue();

        // Validate from is required
        if (from == null || from < 1) {
            // Covers an empty field as well as a value below 1.
            showError(Translations.translate("subscription-management.price-tiers.error.from-required",
                    "From user count must be at least 1"));
            return false;
        }

        // Validate to >= from if specified
        if (to != null && to < from) {
            // An empty upper bound skips this check, because it means unlimited.
            showError(Translations.translate("subscription-management.price-tiers.error.to-less-than-from",
                    "To user count must be greater than or equal to from user count"));
            return false;
        }

        // Validate price
        if (price == null || price.compareTo(BigDecimal.ZERO) < 0) {
            // Zero is accepted, so a free tier is allowed.
            showError(Translations.translate("subscription-management.price-tiers.error.price-required",
                    "Price must be zero or greater"));
            return false;
        }

        // Validate no overlapping ranges (ignoring the tier we're editing)
        for (SubscriptionFormulaPriceTier tier : priceTiers) {
            // Reference comparison skips the tier being edited, so it is not reported as
            // overlapping with its own old range.
            if (tier == existingTier) {
                continue;
            }

            // Ranges are inclusive at both ends. With an existing 1–10, a new 10–20 overlaps
            // because 20 >= 1 and 10 <= 10, while 11–20 does not because 11 <= 10 is false.
            boolean overlaps = false;
            // Against an open-ended existing tier starting at 50, only a bounded new tier ending
            // below 50 passes; a new 40–49 is accepted and an unlimited new tier is always
            // rejected.
            if (tier.getToUserCount() == null) {
                // Other tier has no upper limit
                if (to == null || to >= tier.getFromUserCount()) {
                    overlaps = true;
                }
            } else if (to == null) {
                // New tier has no upper limit
                if (from <= tier.getToUserCount()) {
                    // An unlimited new tier clashes with any bounded tier that ends at or after
                    // its start. A new tier from 30 upward collides with 21–30 but not with 1–20.
                    overlaps = true;
                }
            } else {
                // Both tiers have limits - check for overlap
                if (to >= tier.getFromUserCount() && from <= tier.getToUserCount()) {
                    overlaps = true;
                }
            }

            if (overlaps) {
                // Only the first overlapping tier in list order is named in the message.
                showError(Translations.translate("subscription-management.price-tiers.error.overlap",
                        "This tier overlaps with an existing tier: ") + tier.getDisplayRange());
                return false;
            }
        }

        return true;
    }

    /**
     * Saves a tier (add or update).
     */
    private void saveTier(SubscriptionFormulaPriceTier existingTier, Integer from, Integer to,
            BigDecimal price, Integer displayOrder) {
        // The tier is changed in place, so the same object stays in the list and no lookup or
        // replacement is needed.
        if (existingTier != null) {
            // Update existing tier
            existingTier.setFromUserCount(from);
            existingTier.setToUserCount(to);
            existingTier.setPricePerUser(price);
            existingTier.setDisplayOrder(displayOrder);
        } else {
            // Add new tier
            var newTier = new SubscriptionFormulaPriceTier();
            newTier.setFromUserCount(from);
            newTier.setToUserCount(to);
            newTier.setPricePerUser(price);
            newTier.setDisplayOrder(displayOrder);
            priceTiers.add(newTier);
        }

        // Re-sorting is needed because the start or the display order may have changed. The
        // callback runs only after the grid shows the new state.
        sortTiers();
        refreshGrid();
        notifyChange();

        Notification.show(
                Translations.translate("subscription-management.price-tiers.saved", "Price tier saved"))
                .addThemeVariants(NotificationVariant.SUCCESS);
    }

    /**
     * Deletes a tier.
     */
    private void deleteTier(SubscriptionFormulaPriceTier tier) {
        // List.remove drops the first element equal to the row's tier. Removing keeps the rest of
        // the order, so no re-sort follows.
        priceTiers.remove(tier);
        refreshGrid();
        notifyChange();

        Notification.show(
                Translations.translate("subscription-management.price-tiers.deleted", "Price tier deleted"))
                .addThemeVariants(NotificationVariant.SUCCESS);
    }

    /**
     * Sorts tiers by display order, then by from user count.
     */
    private void sortTiers() {
        // Sorts by display order first, with null orders last, and uses the start count to break
        // ties. For example, orders 0, 0 and null with starts 20, 1 and 5 sort as (0,1), (0,20),
        // (null,5).
        priceTiers.sort(Comparator
                .<SubscriptionFormulaPriceTier, Integer>comparing(SubscriptionFormulaPriceTier::getDisplayOrder,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(SubscriptionFormulaPriceTier::getFromUserCount));
    }

    /**
     * Refreshes the grid with current tiers.
     */
    private void refreshGrid() {
        // Passes the live list rather than a copy, which is why every change to priceTiers is
        // followed by this call.
        grid.setItems(priceTiers);
    }

    /**
     * Suggests the next from user count based on existing tiers.
     */
    private int suggestNextFromUserCount() {
        // With no tiers, the first tier starts at one user.
        if (priceTiers.isEmpty()) {
            return 1;
        }

        // Find the highest "to" value
        int maxTo = priceTiers.stream()
                .filter(t -> t.getToUserCount() != null)
                .mapToInt(SubscriptionFormulaPriceTier::getToUserCount)
                .max()
                .orElse(0);

        // Open-ended tiers are ignored, so the suggestion follows the largest finite bound. For
        // tiers 1–10 and 11–25 it returns 26. When every tier is open-ended, orElse(0) gives 1,
        // and validation then decides whether the suggestion can be saved.
        return maxTo + 1;
    }

    private void showError(String message) {
        // Shows the error for 3000 ms in the middle of the screen, so it is visible above the open
        // dialog.
        Notification.show(message, 3000, Notification.Position.MIDDLE)
                .addThemeVariants(NotificationVariant.ERROR);
    }

    private void notifyChange() {
        // No callback may be registered, so the null check keeps save and delete working without
        // one.
        if (onChangeCallback != null) {
            onChangeCallback.run();
        }
    }
}
