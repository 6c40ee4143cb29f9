package be.tallenex.vaadincommon.core.ui.components.masterdetail.filter;

import java.util.List;

/**
 * Comparison operator applied by a {@link FilterCriterion} in an advanced filter.
 *
 * <p>The operators carry no i18n key: each operator is translated to a label generically,
 * keyed by its {@code name()} in lower case (e.g. {@code filter.operator.equals}).
 */
public enum FilterOperator {

    /**
     * Each constant name is also a translation key. Renaming GREATER_OR_EQUAL, for example,
     * changes the "filter.operator.greater_or_equal" lookup.
     */
    EQUALS, NOT_EQUALS, IS_EMPTY, IN, NOT_IN,
    CONTAINS,
    GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL,
    BETWEEN;

    /** Operators offered for a free-text ({@link FilterFieldType#TEXT}) field. */
    public static final List<FilterOperator> TEXT_OPERATORS =
            List.of(CONTAINS, EQUALS, NOT_EQUALS, IS_EMPTY);

    /** Operators offered for a relation / enum ({@link FilterFieldType#REFERENCE},
     * {@link FilterFieldType#ENUM}) field: compare to one value, to a set of values, or check emptiness. */
    public static final List<FilterOperator> REFERENCE_OPERATORS =
            List.of(EQUALS, NOT_EQUALS, IN, NOT_IN, IS_EMPTY);

    /** Operators offered for a comparable ({@link FilterFieldType#isComparable()}) field. */
    public static final List<FilterOperator> COMPARABLE_OPERATORS =
            List.of(EQUALS, NOT_EQUALS, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL, BETWEEN, IS_EMPTY);
}
