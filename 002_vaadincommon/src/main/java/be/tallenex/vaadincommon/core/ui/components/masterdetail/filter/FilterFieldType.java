package be.tallenex.vaadincommon.core.ui.components.masterdetail.filter;

import java.util.List;

/**
 * The kind of filter editor rendered for a filter field. Defines which
 * {@link #getDefaultOperator() default operator} a fresh criterion starts with and which
 * {@link #getOperators() operators} are offered in the dropdown, including the
 * {@code between} operator for {@link #isComparable() comparable} fields.
 */
public enum FilterFieldType {

    /** Free text: contains by default, also supports exact equality and not-equals. */
    TEXT(FilterOperator.TEXT_OPERATORS, FilterOperator.CONTAINS),

    /** Integer number: supports the full comparison set including {@code between}. */
    INTEGER(FilterOperator.COMPARABLE_OPERATORS, null),

    /** Decimal number: supports the full comparison set including {@code between}. */
    DECIMAL(FilterOperator.COMPARABLE_OPERATORS, null),

    /** Date: supports the full comparison set (between = date range) and emptiness checks. */
    DATE(FilterOperator.COMPARABLE_OPERATORS, null),

    /** Boolean flag (rendered as a checkbox). */
    BOOLEAN(List.of(FilterOperator.EQUALS), FilterOperator.EQUALS),

    /** An enum field: compare to a single value, to a set of values, or emptiness. */
    ENUM(FilterOperator.REFERENCE_OPERATORS, FilterOperator.EQUALS),

    /** A relation to another entity: single, multi or emptiness. */
    REFERENCE(FilterOperator.REFERENCE_OPERATORS, FilterOperator.EQUALS);

    /**
     * The list order is the order of the operator dropdown.
     */
    private final List<FilterOperator> operators;
    /**
     * Null for comparable types, so a reset row starts on "any" with no constraint.
     */
    private final FilterOperator defaultOperator;

    FilterFieldType(List<FilterOperator> operators, FilterOperator defaultOperator) {
        this.operators = operators;
        this.defaultOperator = defaultOperator;
    }

    public List<FilterOperator> getOperators() {
        return operators;
    }

    public FilterOperator getDefaultOperator() {
        return defaultOperator;
    }

    /**
     * Whether this type is ordered, i.e. offers greater/less comparisons and {@code between}.
     */
    public boolean isComparable() {
        // Comparable types get the single input plus between bounds in FilterFieldEditor. TEXT and
        // BOOLEAN are neither comparable nor reference types.
        return this == INTEGER || this == DECIMAL || this == DATE;
    }

    /**
     * Whether this type is an enum or a relation to another entity.
     */
    public boolean isReference() {
        // Reference types get both a single select and a multi-select, toggled by IN/NOT_IN.
        return this == ENUM || this == REFERENCE;
    }
}
