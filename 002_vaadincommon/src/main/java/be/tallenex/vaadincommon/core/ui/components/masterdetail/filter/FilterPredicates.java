/*
 * Turns the active criteria of a Filter into a list of JPA criteria predicates. For each filter
 * field with an active criterion, toPredicates resolves a Path through the FilterPathResolver and
 * passes it on to addPredicate. addPredicate picks a builder by the field's FilterFieldType, and
 * that builder appends zero, one or two predicates to the shared list. A criterion whose operator
 * or value does not fit its type adds nothing.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail.filter;

import be.tallenex.vaadincommon.core.views.crud.Filter;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Translates a {@link Filter}'s active criteria into JPA criteria predicates; path resolution is
 * delegated to a {@link FilterPathResolver}.
 */
public final class FilterPredicates {

  private FilterPredicates() {}

  /**
   * Builds the predicates for the given filter's active criteria; an empty list when the filter is
   * {@code null} or has no active criteria.
   */
  public static <T> List<Predicate> toPredicates(
      Root<T> root, CriteriaBuilder cb, Filter filter, FilterPathResolver resolver) {
    List<Predicate> predicates = new ArrayList<>();
    if (filter == null) {
      return predicates;
    }

    // Criteria are looked up by each field's key, so a criterion stored under a key with no
    // matching filter field is never turned into a predicate.
    for (ResolvedFilterField field : filter.getFilterFields()) {
      FilterCriterion criterion = filter.getCriterion(field.getKey());
      if (criterion == null || !criterion.isActive()) {
        continue;
      }
      // The path is resolved only after the active check, so inactive criteria never reach the
      // resolver.
      Path<?> path = resolver.resolve(root, field.getKey());
      addPredicate(predicates, cb, path, field.getType(), criterion);
    }

    return predicates;
  }

  private static void addPredicate(
      List<Predicate> predicates, CriteriaBuilder cb, Path<?> path, FilterFieldType type, FilterCriterion criterion) {
    // TEXT is tested before isComparable, so text fields always take the case-insensitive path,
    // whatever isComparable reports for them.
    if (type == FilterFieldType.TEXT) {
      addTextPredicate(predicates, cb, path, criterion);
    } else if (type.isComparable()) {
      addComparablePredicate(predicates, cb, path, criterion);
    } else if (type.isReference()) {
      addReferencePredicate(predicates, cb, path, criterion);
    } else if (type == FilterFieldType.BOOLEAN && criterion.getValue() != null) {
      predicates.add(cb.equal(path, criterion.getValue()));
    }
  }

  private static void addTextPredicate(
      List<Predicate> predicates, CriteriaBuilder cb, Path<?> rawPath, FilterCriterion criterion) {
    // Safe cast: TEXT fields are String or String-like properties
    @SuppressWarnings("unchecked")
    Path<String> path = (Path<String>) rawPath;

    // IS_EMPTY is handled before the value check because it needs no value; it matches a null
    // column or one holding only spaces.
    if (criterion.getOperator() == FilterOperator.IS_EMPTY) {
      predicates.add(cb.or(cb.isNull(path), cb.equal(cb.trim(path), "")));
      return;
    }

    // A non-String or blank value adds nothing for CONTAINS, EQUALS and NOT_EQUALS, so clearing
    // the text effectively disables the criterion.
    if (criterion.getValue() instanceof String stringValue && !stringValue.isBlank()) {
      // Both sides are lower-cased, so matching ignores case: "Ab" with CONTAINS becomes like
      // '%ab%' on lower(path) and matches "xABy".
      String lowerValue = stringValue.toLowerCase();
      switch (criterion.getOperator()) {
        case CONTAINS -> predicates.add(cb.like(cb.lower(path), "%" + lowerValue + "%"));
        case EQUALS -> predicates.add(cb.equal(cb.lower(path), lowerValue));
        // In SQL, a not-equal test against NULL is never true, so the isNull branch keeps rows
        // that have no value.
        case NOT_EQUALS -> predicates.add(cb.or(cb.isNull(path), cb.notEqual(cb.lower(path), lowerValue)));
        default -> {}
      }
    }
  }

  /**
   * Handles every comparable type; the value and the upper bound of a between, when present, are
   * cast to the property type so the JPA {@code Expression<Y>} comparison methods can be applied.
   */
  private static <Y extends Comparable<? super Y>> void addComparablePredicate(
      List<Predicate> predicates, CriteriaBuilder cb, Path<?> rawPath, FilterCriterion criterion) {
    @SuppressWarnings("unchecked")
    Path<Y> path = (Path<Y>) rawPath;
    // These casts are unchecked under erasure, so they cannot fail on this line.
    Y value = (Y) criterion.getValue();
    Y value2 = (Y) criterion.getValue2();

    switch (criterion.getOperator()) {
      case EQUALS -> { if (value != null) predicates.add(cb.equal(path, value)); }
      case NOT_EQUALS -> { if (value != null) predicates.add(cb.or(cb.isNull(path), cb.notEqual(path, value))); }
      // For comparable types, IS_EMPTY means only null; there is no blank-string case as there is
      // for text.
      case IS_EMPTY -> predicates.add(cb.isNull(path));
      case GREATER_THAN -> { if (value != null) predicates.add(cb.greaterThan(path, value)); }
      case GREATER_OR_EQUAL -> { if (value != null) predicates.add(cb.greaterThanOrEqualTo(path, value)); }
      case LESS_THAN -> { if (value != null) predicates.add(cb.lessThan(path, value)); }
      case LESS_OR_EQUAL -> { if (value != null) predicates.add(cb.lessThanOrEqualTo(path, value)); }
      // Either bound may be missing: value 10 with value2 null adds only path >= 10, and with both
      // set the two predicates together form an inclusive range.
      case BETWEEN -> {
        if (value != null) predicates.add(cb.greaterThanOrEqualTo(path, value));
        if (value2 != null) predicates.add(cb.lessThanOrEqualTo(path, value2));
      }
      default -> {}
    }
  }

  private static void addReferencePredicate(
      List<Predicate> predicates, CriteriaBuilder cb, Path<?> rawPath, FilterCriterion criterion) {
    @SuppressWarnings("unchecked")
    Path<Object> path = (Path<Object>) rawPath;

    switch (criterion.getOperator()) {
      case EQUALS -> { if (criterion.getValue() != null) predicates.add(cb.equal(path, criterion.getValue())); }
      case NOT_EQUALS -> {
        if (criterion.getValue() != null) {
          predicates.add(cb.or(cb.isNull(path), cb.notEqual(path, criterion.getValue())));
        }
      }
      case IS_EMPTY -> predicates.add(cb.isNull(path));
      // An empty values list adds nothing instead of producing an empty IN.
      case IN -> { if (!criterion.getValues().isEmpty()) predicates.add(path.in(criterion.getValues())); }
      case NOT_IN -> {
        if (!criterion.getValues().isEmpty()) {
          // NOT_IN, like NOT_EQUALS, ORs with isNull so rows with a null reference are kept.
          predicates.add(cb.or(cb.isNull(path), cb.not(path.in(criterion.getValues()))));
        }
      }
      default -> {}
    }
  }
}
