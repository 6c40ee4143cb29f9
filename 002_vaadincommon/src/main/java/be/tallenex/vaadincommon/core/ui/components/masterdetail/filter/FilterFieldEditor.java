/*
 * Builds one filter row from a resolved field and moves values between that row and a criterion.
 * The constructor creates a checkbox for booleans, or else an operator select plus value inputs
 * chosen by the field type, then loads the given criterion into them. updateVisibility switches
 * between single, range and multi-select inputs whenever the operator changes. Rows should enter a
 * form through addTo so the BETWEEN column span is applied. applyTo clears and refills a criterion
 * from the inputs, and reset returns them to the field's defaults.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail.filter;

import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.util.UIUtils;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * One filter row: renders the editor matching a {@link ResolvedFilterField}'s type and
 * loads/applies a {@link FilterCriterion}.
 * Dropdown items and labels come straight from the resolved field.
 */
public class FilterFieldEditor {

    /**
     * Supplies the type, label, operators, items and value mapping that decide every input built
     * here.
     */
    private final ResolvedFilterField field;

    private Select<FilterOperator> operatorField;

    private Checkbox booleanField;
    /**
     * The single-value input; for enum and reference fields it is the same object as
     * singleReferenceField, which lets reset clear it through this field.
     */
    private HasValue<?, ?> valueField;

    private HasValue<?, ?> lowerField;

    private HasValue<?, ?> upperField;

    private Span betweenSeparator;

    private Select<Object> singleReferenceField;

    private MultiSelectComboBox<Object> multiReferenceField;

    /**
     * Maps a reference field's stored value to its item, so a loaded criterion value can be reselected.
     */
    private final Map<Object, Object> displayByStored = new LinkedHashMap<>();

    private HorizontalLayout layout;

    /**
     * Null until addTo is called; updateVisibility skips the column span while it is unset.
     */
    private FormLayout formLayout;

    public FilterFieldEditor(ResolvedFilterField field, FilterCriterion current) {
        this.field = field;
        if (field.getType() == FilterFieldType.BOOLEAN) {
            buildBoolean(current);
        } else {
            build(current);
        }
    }

    private void buildBoolean(FilterCriterion current) {
        booleanField = new Checkbox(field.getLabel());
        // Pattern matching falls back to unchecked when the stored value is null or not a Boolean.
        booleanField.setValue(current.getValue() instanceof Boolean b ? b : Boolean.FALSE);
        layout = new HorizontalLayout(booleanField);
        layout.setWidthFull();
    }

    private void build(FilterCriterion current) {
        operatorField = new Select<>();
        operatorField.setLabel(field.getLabel());
        operatorField.setItems(field.getOperators());
        // Null is the empty selection, labelled by the caption below instead of a translated
        // operator.
        operatorField.setItemLabelGenerator(op -> op != null ? operatorLabel(op) : "");
        operatorField.setEmptySelectionAllowed(true);
        operatorField.setEmptySelectionCaption(Translations.translate("filter.operator.any"));
        // fixed width: keeps the operator at a constant size while the value area fills the rest
        operatorField.setWidth("14em");
        // Stops the row's flex layout from shrinking the operator when space is tight.
        operatorField.getStyle().set("flex-shrink", "0");

        switch (field.getType()) {
            case TEXT -> {
                TextField textField = new TextField();
                textField.setPlaceholder(field.getLabel());
                textField.setClearButtonVisible(true);
                valueField = textField;
                // HasValue is not a Component, so the cast is needed to place the input in the
                // row.
                layout = row(operatorField, (Component) valueField);
                layout.setFlexGrow(1, (Component) valueField);
            }
            case ENUM, REFERENCE -> buildReference();
            default -> buildComparable();
        }

        // Registered before the operator is set, so loading the criterion's operator also toggles
        // the inputs.
        operatorField.addValueChangeListener(e -> updateVisibility());
        operatorField.setValue(current.getOperator());
        load(current);
        // Setting a null operator on a fresh select fires no change event, so this explicit call
        // still applies the initial visibility.
        updateVisibility();
    }

    private void buildComparable() {
        // All three inputs always exist; updateVisibility shows either the single input or the
        // from/to pair.
        valueField = newComparableField();
        lowerField = newComparableField();
        upperField = newComparableField();
        ((Component) lowerField).getElement().setProperty("placeholder", Translations.translate("filter.between.from"));
        ((Component) upperField).getElement().setProperty("placeholder", Translations.translate("filter.between.to"));
        betweenSeparator = new Span(Translations.translate("filter.between.and"));
        layout = row(operatorField, (Component) valueField, (Component) lowerField, betweenSeparator,
                (Component) upperField);
        // give the value inputs all the remaining width next to the fixed-width operator
        layout.setFlexGrow(1, (Component) valueField, (Component) lowerField, (Component) upperField);
    }

    private HasValue<?, ?> newComparableField() {
        return switch (field.getType()) {
            case INTEGER -> new IntegerField();
            case DECIMAL -> UIUtils.createBigDecimalField("");
            case DATE -> {
                DatePicker datePicker = new DatePicker();
                datePicker.setClearButtonVisible(true);
                yield datePicker;
            }
            default -> new TextField();
        };
    }

    private void buildReference() {
        // When two items map to the same stored value, the later item wins.
        for (Object item : field.getItems()) {
            displayByStored.put(field.getValueMapper().apply(item), item);
        }
        singleReferenceField = new Select<>();
        singleReferenceField.setItems(field.getItems());
        singleReferenceField.setItemLabelGenerator(item -> item != null ? field.getItemLabelGenerator().apply(item) : "");
        singleReferenceField.setEmptySelectionAllowed(true);
        singleReferenceField.setEmptySelectionCaption("");

        multiReferenceField = new MultiSelectComboBox<>();
        multiReferenceField.setItems(field.getItems());
        multiReferenceField.setItemLabelGenerator(item -> item != null ? field.getItemLabelGenerator().apply(item) : "");

        // Aliased so TEXT-style single-value code paths such as reset work for references too.
        valueField = singleReferenceField;
        layout = row(operatorField, singleReferenceField, multiReferenceField);
        layout.setFlexGrow(1, singleReferenceField, multiReferenceField);
    }

    private static String operatorLabel(FilterOperator op) {
        // For example, NOT_IN becomes the key filter.operator.not_in.
        return Translations.translate("filter.operator." + op.name().toLowerCase());
    }

    private static HorizontalLayout row(Component... components) {
        HorizontalLayout row = new HorizontalLayout(components);
        row.setWidthFull();
        // Bottom alignment lines the labelled operator up with the value inputs, which carry only
        // placeholders.
        row.setAlignItems(FlexComponent.Alignment.END);
        return row;
    }

    @SuppressWarnings("unchecked")
    private void load(FilterCriterion current) {
        switch (field.getType()) {
            // Raw cast so a String can be set; a null criterion value shows as an empty field.
            case TEXT -> ((HasValue) valueField).setValue(current.getValue() != null ? current.getValue().toString() : "");
            case ENUM, REFERENCE -> {
                if (current.getValue() != null) {
                    // A stored value that matches no item looks up null, which leaves the select
                    // empty.
                    singleReferenceField.setValue(displayByStored.get(current.getValue()));
                }
                if (!current.getValues().isEmpty()) {
                    // Stored values without a matching item are dropped; the LinkedHashSet keeps
                    // the criterion's order.
                    Set<Object> selected = current.getValues().stream()
                            .map(displayByStored::get).filter(Objects::nonNull)
                            .collect(Collectors.toCollection(LinkedHashSet::new));
                    multiReferenceField.setValue(selected);
                }
            }
            default -> {
                if (current.getValue() != null) {
                    // The same value goes to the single input and the range start, so switching
                    // operators keeps it; a GREATER_THAN 5 criterion shows 5 in "from" after
                    // switching to BETWEEN.
                    setRaw(valueField, current.getValue());
                    setRaw(lowerField, current.getValue());
                }
                if (current.getValue2() != null) {
                    setRaw(upperField, current.getValue2());
                }
            }
        }
    }

    /** Toggles which value inputs are shown based on the selected operator (and field type). */
    private void updateVisibility() {
        if (field.getType() == FilterFieldType.BOOLEAN) {
            return;
        }
        // Null means the "any" choice, which shows the single-value inputs.
        FilterOperator op = operatorField.getValue();
        if (field.getType().isComparable()) {
            boolean between = op == FilterOperator.BETWEEN;
            ((Component) valueField).setVisible(!between);
            ((Component) lowerField).setVisible(between);
            ((Component) upperField).setVisible(between);
            betweenSeparator.setVisible(between);
            if (formLayout != null) {
                // A range needs both columns; a single value takes one.
                formLayout.setColspan(layout, between ? 2 : 1);
            }
        } else if (field.getType().isReference()) {
            // IN and NOT_IN pick several items; every other operator, including null, uses the
            // single select.
            boolean multi = op == FilterOperator.IN || op == FilterOperator.NOT_IN;
            multiReferenceField.setVisible(multi);
            singleReferenceField.setVisible(!multi);
        }
        // TEXT keeps a single value input; no toggling needed.
    }

    /**
     * Adds this row to a form and applies its column span via {@link #updateVisibility()} so a
     * BETWEEN comparable field spans both columns. Always add rows through this method.
     */
    public void addTo(FormLayout formLayout) {
        // Kept so later operator changes can update this row's column span.
        this.formLayout = formLayout;
        formLayout.add(layout);
        // Re-run now that the form is known, because the constructor's call could not set a span
        // yet.
        updateVisibility();
    }

    public Component getComponent() {
        return layout;
    }

    /**
     * Writes this row's entered value into the criterion (the operator is always {@code equals}
     * for booleans). The field/key are not modified.
     */
    public void applyTo(FilterCriterion criterion) {
        if (field.getType() == FilterFieldType.BOOLEAN) {
            // Booleans have no operator select, so equality with the checkbox state is always
            // written.
            criterion.setOperator(FilterOperator.EQUALS);
            criterion.setValue(booleanField.getValue());
            return;
        }
        FilterOperator op = operatorField.getValue();
        criterion.setOperator(op);
        // All value slots are cleared first so a previous operator leaves nothing behind;
        // switching from BETWEEN 1..5 to EQUALS 3 leaves value2 null.
        criterion.setValue(null);
        criterion.setValue2(null);
        criterion.setValues(new ArrayList<>());
        // With no operator or IS_EMPTY the criterion holds only its operator and empty values.
        if (op == null || op == FilterOperator.IS_EMPTY) {
            return;
        }
        switch (field.getType()) {
            // Blank or whitespace-only text becomes null rather than an empty string.
            case TEXT -> criterion.setValue(StringUtils.trimToNull((String) valueField.getValue()));
            case ENUM, REFERENCE -> {
                if (op == FilterOperator.IN || op == FilterOperator.NOT_IN) {
                    // Selected items are mapped back to the stored values that load looks up in
                    // displayByStored.
                    criterion.setValues(multiReferenceField.getValue().stream()
                            .map(field.getValueMapper()).collect(Collectors.toList()));
                } else {
                    Object single = singleReferenceField.getValue();
                    criterion.setValue(single != null ? field.getValueMapper().apply(single) : null);
                }
            }
            default -> {
                if (op == FilterOperator.BETWEEN) {
                    // Either bound may be null if its input was left empty.
                    criterion.setValue(lowerField.getValue());
                    criterion.setValue2(upperField.getValue());
                } else {
                    criterion.setValue(valueField.getValue());
                }
            }
        }
    }

    public void reset() {
        if (field.getType() == FilterFieldType.BOOLEAN) {
            // Unlike the constructor, reset uses the field's default value, falling back to
            // unchecked.
            booleanField.setValue(field.getDefaultValue() instanceof Boolean b ? b : Boolean.FALSE);
            return;
        }
        // Goes through the value-change listener, so visibility follows the default operator.
        operatorField.setValue(field.getDefaultOperator());
        valueField.clear();
        // The range inputs exist only for comparable types and the multi-select only for enum and
        // reference types, hence the null checks.
        if (lowerField != null) {
            lowerField.clear();
        }
        if (upperField != null) {
            upperField.clear();
        }
        if (multiReferenceField != null) {
            multiReferenceField.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private static void setRaw(HasValue field, Object value) {
        if (value != null) {
            field.setValue(value);
        }
    }
}
