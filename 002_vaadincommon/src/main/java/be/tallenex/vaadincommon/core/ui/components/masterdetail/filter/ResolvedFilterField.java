/*
 * Describes one filterable field, holding the key, label, FilterFieldType, offered operators,
 * default operator and value, and for choice fields the items, their labels and a value mapper.
 * FilterTypeInference builds these, and FilterPredicates reads the key and type to pick the
 * predicate builder. All fields are final, but the lists are kept by reference, not copied.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail.filter;

import com.vaadin.flow.component.ItemLabelGenerator;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

/**
 * Description of a single filterable field: key, label, type, available operators, default
 * operator and value, and an item source for enum/boolean fields. The {@link ItemLabelGenerator}
 * and value-mapping function are transient and not serialized.
 */
public class ResolvedFilterField implements Serializable {

  private final String key;
  private final String label;
  private final FilterFieldType type;
  private final List<FilterOperator> operators;
  private final FilterOperator defaultOperator;
  private final Object defaultValue;
  private final List<Object> items;
  /**
   * Being transient, the label generator and value mapper are null after Java deserialization, so
   * code reading them after a round trip must handle null.
   */
  private final transient ItemLabelGenerator<Object> itemLabelGenerator;
  private final transient Function<Object, Object> valueMapper;

  public ResolvedFilterField(
      String key,
      String label,
      FilterFieldType type,
      List<FilterOperator> operators,
      FilterOperator defaultOperator,
      Object defaultValue,
      List<Object> items,
      ItemLabelGenerator<Object> itemLabelGenerator,
      Function<Object, Object> valueMapper) {
    this.key = key;
    this.label = label;
    this.type = type;
    // The operators and items lists are stored as given, so later changes by the caller show
    // through the getters.
    this.operators = operators;
    this.defaultOperator = defaultOperator;
    this.defaultValue = defaultValue;
    this.items = items;
    this.itemLabelGenerator = itemLabelGenerator;
    this.valueMapper = valueMapper;
  }

  public String getKey() {
    return key;
  }

  public String getLabel() {
    return label;
  }

  public FilterFieldType getType() {
    return type;
  }

  public List<FilterOperator> getOperators() {
    return operators;
  }

  public FilterOperator getDefaultOperator() {
    return defaultOperator;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public List<Object> getItems() {
    return items;
  }

  public ItemLabelGenerator<Object> getItemLabelGenerator() {
    return itemLabelGenerator;
  }

  public Function<Object, Object> getValueMapper() {
    return valueMapper;
  }

  /** Creates a criterion pre-populated with this field's default operator and value. */
  public FilterCriterion defaultCriterion() {
    // A fresh criterion is made on every call, so editing it never changes this field's defaults.
    FilterCriterion criterion = new FilterCriterion();
    criterion.setOperator(defaultOperator);
    criterion.setValue(defaultValue);
    return criterion;
  }
}
