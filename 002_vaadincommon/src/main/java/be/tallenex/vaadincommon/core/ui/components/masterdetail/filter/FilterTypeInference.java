/*
 * Builds default filter field descriptions for a bean class by reflection. inferAll walks the
 * class and its superclasses, below Object and AbstractEntity, and collects declared instance
 * field names. Each name goes through infer, which does not use the field's own type. infer finds
 * the property type by walking public get/is getters in resolvePropertyType, and build then maps
 * that type to a FilterFieldType. Text, integer, decimal and LocalDate types become simple fields,
 * while boolean and enum types become ENUM fields that carry an item list, labels and an identity
 * value mapper.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail.filter;

import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.i18n.Translations;

import com.vaadin.flow.component.ItemLabelGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Derives default {@link ResolvedFilterField}s from a bean's own (inherited) fields, so a grid or
 * list can offer advanced filtering without explicit field declarations. {@code ENUM} fields derive
 * their items from the field's enum type.
 */
public final class FilterTypeInference {

  private FilterTypeInference() {}

  /**
   * Infers a field for every property of {@code beanType} and its superclasses (up to but excluding
   * {@link AbstractEntity}) that maps to a {@link FilterFieldType}; unmapped types are skipped.
   */
  public static List<ResolvedFilterField> inferAll(Class<?> beanType) {
    List<ResolvedFilterField> fields = new ArrayList<>();
    Set<String> seen = new LinkedHashSet<>();
    // Walking from the bean type upward with seen means a name declared in a subclass wins over
    // the same name in a superclass, and subclass fields come first in the result.
    for (Class<?> c = beanType; c != null && c != Object.class && c != AbstractEntity.class;
        c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        String name = field.getName();
        if (seen.add(name)) {
          // A field with no public getter, or with a type build does not map, is silently skipped.
          infer(beanType, name, humanize(name)).ifPresent(fields::add);
        }
      }
    }
    return fields;
  }

  /** "productName" -> "Product name" */
  private static String humanize(String fieldName) {
    // Only a lower-case letter or digit followed by an upper-case letter is split: "vatRate2Code"
    // gives "Vat rate2 code", but "URLPath" gives "Urlpath".
    String spaced = fieldName.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
    return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
  }

  /**
   * Infers a complete {@link ResolvedFilterField} from the (possibly dotted) property key, or an
   * empty Optional when the property type has no filter field.
   */
  public static Optional<ResolvedFilterField> infer(Class<?> beanType, String key, String label) {
    return resolvePropertyType(beanType, key).flatMap(type -> build(type, key, label));
  }

  private static Optional<ResolvedFilterField> build(Class<?> propertyType, String key, String label) {
    // The branch order sets the mapping; any other type, such as LocalDateTime or an entity type,
    // yields empty.
    if (CharSequence.class.isAssignableFrom(propertyType)) {
      return Optional.of(simple(FilterFieldType.TEXT, key, label));
    } else if (isInteger(propertyType)) {
      return Optional.of(simple(FilterFieldType.INTEGER, key, label));
    } else if (isDecimal(propertyType)) {
      return Optional.of(simple(FilterFieldType.DECIMAL, key, label));
    } else if (propertyType == LocalDate.class) {
      return Optional.of(simple(FilterFieldType.DATE, key, label));
    } else if (propertyType == Boolean.class || propertyType == boolean.class) {
      return Optional.of(booleanField(key, label));
    } else if (propertyType.isEnum()) {
      return Optional.of(enumField(propertyType, key, label));
    }
    return Optional.empty();
  }

  private static ResolvedFilterField simple(FilterFieldType type, String key, String label) {
    return new ResolvedFilterField(
        key, label, type, type.getOperators(), type.getDefaultOperator(), null, null, null, null);
  }

  private static ResolvedFilterField booleanField(String key, String label) {
    // Booleans are offered as an ENUM choice of TRUE and FALSE, and any value other than TRUE,
    // null included, is labelled with the "common.no" translation.
    List<Object> items = List.of(Boolean.TRUE, Boolean.FALSE);
    ItemLabelGenerator<Object> labels = value ->
        Boolean.TRUE.equals(value) ? Translations.translate("common.yes") : Translations.translate("common.no");
    return new ResolvedFilterField(
        key,
        label,
        FilterFieldType.ENUM,
        FilterFieldType.ENUM.getOperators(),
        FilterFieldType.ENUM.getDefaultOperator(),
        null,
        items,
        labels,
        Function.identity());
  }

  private static ResolvedFilterField enumField(Class<?> enumType, String key, String label) {
    List<Object> items = new ArrayList<>();
    // Items follow the enum's constant declaration order and are labelled by toString.
    for (Object constant : enumType.getEnumConstants()) {
      items.add(constant);
    }
    ItemLabelGenerator<Object> labels = value ->
        value != null ? value.toString() : "";
    return new ResolvedFilterField(
        key,
        label,
        FilterFieldType.ENUM,
        FilterFieldType.ENUM.getOperators(),
        FilterFieldType.ENUM.getDefaultOperator(),
        null,
        items,
        labels,
        Function.identity());
  }

  private static boolean isInteger(Class<?> type) {
    // Both primitive and boxed forms are listed because getter return types may be either.
    return type == Integer.class
        || type == int.class
        || type == Long.class
        || type == long.class
        || type == Short.class
        || type == short.class
        || type == Byte.class
        || type == byte.class
        || type == BigInteger.class;
  }

  private static boolean isDecimal(Class<?> type) {
    return type == BigDecimal.class
        || type == Double.class
        || type == double.class
        || type == Float.class
        || type == float.class;
  }

  /**
   * Resolves the (possibly dotted) property key to its declared Java type by walking the bean's
   * getters, or empty if any segment has no getter.
   */
  public static Optional<Class<?>> resolvePropertyType(Class<?> beanType, String key) {
    Class<?> current = beanType;
    // For "customer.name" on an order type, getCustomer() gives the customer class and getName()
    // then gives String; the first segment with no getter ends the walk with empty.
    for (String segment : key.split("\\.")) {
      Method getter = findGetter(current, segment);
      if (getter == null) {
        return Optional.empty();
      }
      current = getter.getReturnType();
    }
    // A key whose final type is the bean type itself yields empty.
    return current == beanType ? Optional.empty() : Optional.of(current);
  }

  private static Method findGetter(Class<?> type, String property) {
    String capitalized = Character.toUpperCase(property.charAt(0)) + property.substring(1);
    Method getter = getterOrNull(type, "get" + capitalized);
    if (getter == null) {
      // The "is" form is tried only when no "get" getter exists, and it is accepted for any
      // non-void return type, not only boolean.
      getter = getterOrNull(type, "is" + capitalized);
    }
    return getter;
  }

  private static Method getterOrNull(Class<?> type, String name) {
    try {
      // getMethod finds public methods only, inherited ones included.
      Method m = type.getMethod(name);
      return (m.getParameterCount() == 0 && m.getReturnType() != void.class) ? m : null;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

}
