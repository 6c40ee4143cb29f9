package be.tallenex.vaadincommon.core.ui.components.masterdetail.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The condition set on one filter field: an operator with the value(s) it compares to. {@code value}
 * is the single comparison value (and the lower bound of BETWEEN), {@code value2} the upper bound of
 * BETWEEN, and {@code values} the set of IN / NOT_IN.
 */
public class FilterCriterion implements Serializable {

  private FilterOperator operator;
  private Object value;
  private Object value2;
  private List<Object> values = new ArrayList<>();

  public FilterOperator getOperator() {
    return operator;
  }

  public void setOperator(FilterOperator operator) {
    this.operator = operator;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public Object getValue2() {
    return value2;
  }

  public void setValue2(Object value2) {
    this.value2 = value2;
  }

  /** Never null: an empty list when no values are set. */
  public List<Object> getValues() {
    return values;
  }

  public void setValues(List<Object> values) {
    this.values = values != null ? values : new ArrayList<>();
  }

  /**
   * Whether this criterion restricts anything: it has an operator, and that operator has what it
   * compares to. IS_EMPTY needs no value, IN / NOT_IN need at least one of {@code values}, BETWEEN
   * needs either bound, and every other operator needs a value (for text, a non-blank one).
   */
  public boolean isActive() {
    if (operator == null) {
      return false;
    }
    return switch (operator) {
      case IS_EMPTY -> true;
      case IN, NOT_IN -> !values.isEmpty();
      case BETWEEN -> value != null || value2 != null;
      default -> value != null && !(value instanceof String text && text.isBlank());
    };
  }

  /** A copy with its own values list, so editing the copy leaves this criterion as it is. */
  public FilterCriterion copy() {
    FilterCriterion copy = new FilterCriterion();
    copy.operator = operator;
    copy.value = value;
    copy.value2 = value2;
    copy.values = new ArrayList<>(values);
    return copy;
  }
}
