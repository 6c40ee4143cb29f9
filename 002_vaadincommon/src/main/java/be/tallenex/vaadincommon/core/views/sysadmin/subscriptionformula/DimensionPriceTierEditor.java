/*
 * Lets an admin add, edit and delete the price tiers of one formula dimension. It works directly
 * on the dimension's own tier list. A grid shows the tiers, and each add or edit button opens a
 * dialog. Saving validates the input against the other tiers with inclusive ranges, where a null
 * to-count means unbounded. It then mutates an existing tier or adds a new one, re-sorts the list,
 * refreshes the grid and runs the change callback. Delete removes the tier and refreshes the same
 * way. Nothing is persisted here; callers learn of changes only through the callback.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionformula;

import be.tallenex.vaadincommon.core.data.PricingDimension;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaDimension;
import be.tallenex.vaadincommon.core.data.SubscriptionFormulaPriceTier;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.DecimalField;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Component for editing price tiers within a formula dimension.
 * Allows adding, editing, and deleting tiers with validation.
 */
public class DimensionPriceTierEditor extends VerticalLayout {

    /**
     * Its getPriceTiers list is both the grid's item source and the list sorted and validated
     * against, so edits here act directly on this object.
     */
    private final SubscriptionFormulaDimension formulaDimension;
    /**
     * Taken once at construction; its unit and unit plural label the price column and the dialog
     * fields.
     */
    private final PricingDimension pricingDimension;
    private final Grid<SubscriptionFormulaPriceTier> grid;
    /**
     * Optional listener; stays null until set, and notifyChange skips it then.
     */
    private Runnable onChangeCallback;

    public DimensionPriceTierEditor(SubscriptionFormulaDimension formulaDimension) {
        this.formulaDimension = formulaDimension;
        this.pricingDimension = formulaDimension.getPricingDimension();

        setPadding(false);
        setSpacing(true);

        // Header with title and add button
        var header = new HorizontalLayout();
        header.setWidthFull();
        header.setJustifyContentMode(JustifyContentMode.BETWEEN);
        header.setAlignItems(FlexComponent.Alignment.CENTER);

        var title = new Span(Translations.translate("subscription-management.price-tiers.title", "Price Tiers"));
        title.getStyle().set("font-weight", "bold");

        var addButton = new Button(Translations.translate("subscription-management.price-tiers.add", "Add Tier"),
                VaadinIcon.PLUS.create());
        addButton.addThemeVariants(ButtonVariant.SMALL);
        addButton.addClickListener(e -> openTierDialog(null));

        header.add(title, addButton);
        add(header);

        // Grid for tiers
        grid = new Grid<>(SubscriptionFormulaPriceTier.class, false);
        grid.setHeight("250px");
        grid.setAllRowsVisible(false);

        grid.addColumn(SubscriptionFormulaPriceTier::getFromCount)
                .setHeader(Translations.translate("subscription-management.price-tiers.from", "From"))
                .setAutoWidth(true)
                .setSortable(true);

        // A null to-count renders as ∞, and nullsLast makes unbounded tiers sort after all bounded
        // ones in ascending order.
        grid.addColumn(tier -> tier.getToCount() != null ? tier.getToCount().toString() : "∞")
                .setHeader(Translations.translate("subscription-management.price-tiers.to", "To"))
                .setAutoWidth(true)
                .setSortable(true)
                .setComparator(Comparator.comparing(SubscriptionFormulaPriceTier::getToCount,
                        Comparator.nullsLast(Comparator.naturalOrder())));

        // Concatenates the raw BigDecimal, so a price of 2.50 shows as €2.50 with its scale kept.
        grid.addColumn(tier -> "€" + tier.getPricePerUnit())
                .setHeader(Translations.translate("subscription-management.price-tiers.price-per", "Price per") + " " + pricingDimension.getUnit())
                .setAutoWidth(true);

        grid.addColumn(SubscriptionFormulaPriceTier::getDisplayRange)
                .setHeader(Translations.translate("subscription-management.price-tiers.range", "Range"))
                .setAutoWidth(true);

        // Each row's buttons capture that row's tier object, so edit and delete act on that exact
        // reference.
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
        }))
                .setHeader(Translations.translate("common.actions", "Actions"))
                .setAutoWidth(true)
                .setFlexGrow(0);

        add(grid);

        // Fills the grid with any tiers the dimension already has.
        refreshGrid();
    }

    public void setOnChangeCallback(Runnable callback) {
        this.onChangeCallback = callback;
    }

    /**
     * A null tier means create mode; otherwise the dialog edits that tier in place.
     */
    private void openTierDialog(SubscriptionFormulaPriceTier existingTier) {
        var dialog = new Dialog();
        dialog.setHeaderTitle(existingTier == null
                ? Translations.translate("subscription-management.price-tiers.add", "Add Price Tier")
                : Translations.translate("subscription-management.price-tiers.edit", "Edit Price Tier"));

        var formLayout = new FormLayout();
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));

        var fromField = new IntegerField(Translations.translate("subscription-management.price-tiers.from", "From")
                + " " + pricingDimension.getUnitPlural());
        fromField.setMin(1);
        fromField.setStepButtonsVisible(true);
        fromField.setRequired(true);
        fromField.setRequiredIndicatorVisible(true);
        if (existingTier != null) {
            fromField.setValue(existingTier.getFromCount());
        } else {
            // Suggest next from count based on existing tiers
            fromField.setValue(suggestNextFromCount());
        }

        var toField = new IntegerField(Translations.translate("subscription-management.price-tiers.to", "To")
                + " " + pricingDimension.getUnitPlural());
        toField.setMin(1);
        toField.setStepButtonsVisible(true);
        toField.setHelperText(Translations.translate("subscription-management.price-tiers.to-helper", "Leave empty for unlimited"));
        // A stored null to-count leaves the field empty, which saves back as unbounded.
        if (existingTier != null && existingTier.getToCount() != null) {
            toField.setValue(existingTier.getToCount());
        }

        var priceField = new DecimalField(Translations.translate("subscription-management.price-tiers.price-per", "Price per")
                + " " + pricingDimension.getUnit());
        priceField.setPrefixComponent(new Span("€"));
        priceField.setRequired(true);
        priceField.setRequiredIndicatorVisible(true);
        if (existingTier != null) {
            priceField.setValue(existingTier.getPricePerUnit());
        } else {
            priceField.setValue(BigDecimal.ZERO);
        }

        var displayOrderField = new IntegerField(Translations.translate("subscription-management.price-tiers.display-order",
                "Display Order"));
        displayOrderField.setMin(0);
        displayOrderField.setStepButtonsVisible(true);
        if (existingTier != null) {
            displayOrderField.setValue(existingTier.getDisplayOrder());
        } else {
            // Defaults to the current tier count, e.g. three tiers give order 3, placing the new
            // tier after orders 0 to 2 when those are dense.
            displayOrderField.setValue(formulaDimension.getPriceTiers().size());
        }

        formLayout.add(fromField, toField, priceField, displayOrderField);

        // Buttons
        var cancelButton = new Button(Translations.translate("common.cancel", "Cancel"), e -> dialog.close());
        var saveButton = new Button(Translations.translate("common.save", "Save"), e -> {
            // On failure the dialog stays open with its values so the user can correct them;
            // showError has already explained why.
            if (validateTierInput(fromField, toField, priceField, existingTier)) {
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
     * Checks rules in order and stops at the first failure: from at least 1, to not below from,
     * price non-negative, then no overlap with any other tier.
     */
    private boolean validateTierInput(IntegerField fromField, IntegerField toField,
            DecimalField priceField, SubscriptionFormulaPriceTier existingTier) {
        Integer from = fromField.getValue();
        Integer to = toField.getValue();
        BigDecimal price = priceField.getValue();

        // Validate from is at least 1
        if (from == null || from < 1) {
            showError(Translations.translate("subscription-management.price-tiers.error.from-required",
                    "From count must be at least 1"));
            return false;
        }

        // Validate to is greater than or equal to from
        if (to != null && to < from) {
            showError(Translations.translate("subscription-management.price-tiers.error.to-less-than-from",
                    "To count must be greater than or equal to from count"));
            return false;
        }

        // Validate price is non-negative
        if (price == null || price.compareTo(BigDecimal.ZERO) < 0) {
            showError(Translations.translate("subscription-management.price-tiers.error.price-required",
                    "Price must be zero or greater"));
            return false;
        }

        // Validate no overlaps
        for (SubscriptionFormulaPriceTier tier : formulaDimension.getPriceTiers()) {
            // Skip the tier being edited
            if (tier == existingTier) {
                // Compared by reference so the tier being edited is not tested against its own old
                // range.
                continue;
            }

            // Check overlap
            boolean overlaps = false;
            if (tier.getToCount() == null) {
                // Existing tier has unlimited range
                if (to == null || to >= tier.getFromCount()) {
                    // Existing tier is unbounded: any overlap happens unless the new tier ends
                    // before it starts, e.g. against 11–∞ a new 5–10 passes but 5–11 fails.
                    overlaps = true;
                }
            } else if (to == null) {
                // New tier has unlimited range
                if (from <= tier.getToCount()) {
                    // New tier is unbounded: it collides when it starts at or before the existing
                    // end, e.g. against 1–10 a new 11–∞ passes but 10–∞ fails.
                    overlaps = true;
                }
            } else {
                // Both have bounded ranges
                if (to >= tier.getFromCount() && from <= tier.getToCount()) {
                    // Inclusive interval intersection: 1–10 and 10–20 overlap because both contain
                    // 10.
                    overlaps = true;
                }
            }

            if (overlaps) {
                showError(Translations.translate("subscription-management.price-tiers.error.overlap",
                        "This tier overlaps with an existing tier: ") + tier.getDisplayRange());
                return false;
            }
        }

        return true;
    }

    private void saveTier(SubscriptionFormulaPriceTier existingTier, Integer from, Integer to,
            BigDecimal price, Integer displayOrder) {
        // Editing mutates the same object the grid and list hold, so no list insert is needed.
        if (existingTier != null) {
            // Edit mode
            existingTier.setFromCount(from);
            existingTier.setToCount(to);
            existingTier.setPricePerUnit(price);
            existingTier.setDisplayOrder(displayOrder);
        } else {
            // Create mode
            var newTier = new SubscriptionFormulaPriceTier(formulaDimension, from, to, price);
            newTier.setDisplayOrder(displayOrder);
            formulaDimension.addPriceTier(newTier);
        }

        // Sort tiers by display order, then from count
        sortTiers();
        // Runs after sortTiers so the grid shows the new order.
        refreshGrid();
        notifyChange();
        Notification.show(Translations.translate("subscription-management.price-tiers.saved", "Price tier saved"))
                .addThemeVariants(NotificationVariant.SUCCESS);
    }

    private void deleteTier(SubscriptionFormulaPriceTier tier) {
        // No confirmation is asked and no re-sort runs here.
        formulaDimension.removePriceTier(tier);
        refreshGrid();
        notifyChange();
        Notification.show(Translations.translate("subscription-management.price-tiers.deleted", "Price tier deleted"))
                .addThemeVariants(NotificationVariant.SUCCESS);
    }

    private void sortTiers() {
        // Sorts the dimension's list in place by display order, with nulls last and ties broken by
        // from-count, e.g. (1, from 20), (null, from 1), (1, from 5) become (1, 5), (1, 20),
        // (null, 1).
        formulaDimension.getPriceTiers().sort(
                Comparator.comparing(SubscriptionFormulaPriceTier::getDisplayOrder,
                                Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(SubscriptionFormulaPriceTier::getFromCount)
        );
    }

    private void refreshGrid() {
        grid.setItems(formulaDimension.getPriceTiers());
    }

    /**
     * Returns one past the highest bounded to-count and ignores unbounded tiers, e.g. 1–10 and
     * 11–50 give 51, and only unbounded tiers give 0 + 1 = 1.
     */
    private int suggestNextFromCount() {
        if (formulaDimension.getPriceTiers().isEmpty()) {
            return 1;
        }
        int maxTo = formulaDimension.getPriceTiers().stream()
                .filter(t -> t.getToCount() != null)
                .mapToInt(SubscriptionFormulaPriceTier::getToCount)
                .max()
                .orElse(0);
        return maxTo + 1;
    }

    private void showError(String message) {
        // Shown for 3000 ms in the middle of the screen, unlike the success notices.
        Notification.show(message, 3000, Notification.Position.MIDDLE)
                .addThemeVariants(NotificationVariant.ERROR);
    }

    private void notifyChange() {
        if (onChangeCallback != null) {
            onChangeCallback.run();
        }
    }
}
