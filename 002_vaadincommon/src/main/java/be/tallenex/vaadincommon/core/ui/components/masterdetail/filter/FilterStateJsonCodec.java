package be.tallenex.vaadincommon.core.ui.components.masterdetail.filter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Serializes and restores the full filter state — the quick-search string plus every filter
 * criterion — as a JSON blob.
 *
 * <p>Typed values round-trip through an explicit {@code {"t", "v"}} wrapper (type code + String
 * form) instead of leaning on generic JSON type inference, which cannot tell an enum from a plain
 * string or a decimal from a double.
 *
 * <p>Unknown types and undecodable criteria (e.g. a removed enum constant) are dropped without
 * failing the whole state.
 */
public final class FilterStateJsonCodec {

  private static final Logger log = LoggerFactory.getLogger(FilterStateJsonCodec.class);

  /**
   * The filter state restored from its persisted blob.
   *
   * @param search   the quick-search text, or {@code null} when none was stored
   * @param criteria the per-key filter criteria that decoded successfully
   */
  public record FilterState(
      String search,
      Map<String, FilterCriterion> criteria) {
  }

  /**
   * A single shared mapper is used. It is only read from, never reconfigured, after construction.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private FilterStateJsonCodec() {
  }

  /**
   * Encodes the given search text and filter criteria into the persisted JSON blob.
   *
   * @param search   the quick-search text, or {@code null} when there is none
   * @param criteria the per-key filter criteria; criteria holding values of unsupported types are
   *                 dropped (with a warning) rather than persisted in a form that cannot be read back
   */
  public static String encode(String search, Map<String, FilterCriterion> criteria) {
    var root = MAPPER.createObjectNode();
    // A null search leaves the key out, and decode then restores it as null.
    if (search != null) {
      root.put("search", search);
    }
    var criteriaNode = root.putObject("criteria");
    // criteria must not be null. The criteria are written in the map's iteration order, and decode
    // keeps the stored order in a LinkedHashMap.
    criteria.forEach((key, criterion) -> {
      var criterionNode = encodeCriterion(criterion);
      if (criterionNode != null) {
        criteriaNode.set(key, criterionNode);
      } else {
        log.warn("Not remembering filter criterion '{}': unsupported value type", key);
      }
    });
    // Write failures are not caught here and propagate unchecked to the caller.
    return MAPPER.writeValueAsString(root);
  }

  /**
   * Decodes a persisted blob back into a {@link FilterState}.
   *
   * @param json the stored blob, possibly {@code null}
   * @return the restored state, or {@code empty()} when {@code json} is blank or not a readable
   * state object; undecodable individual criteria are dropped with a warning, not the whole state
   */
  public static Optional<FilterState> decode(String json) {
    if (json == null || json.isBlank()) {
      return Optional.empty();
    }
    JsonNode root;
    try {
      root = MAPPER.readTree(json);
    } catch (JacksonException e) {
      log.warn("Ignoring unreadable filter state: {}", e.getMessage());
      return Optional.empty();
    }
    // Valid JSON that is not an object, such as an array or a number, counts as unreadable.
    if (!root.isObject()) {
      return Optional.empty();
    }
    // A missing or non-text search is read as null and does not reject the state.
    var search =
        root.get("search") != null && root.get("search").isTextual()
            ? root.get("search").stringValue()
            : null;
    Map<String, FilterCriterion> criteria = new LinkedHashMap<>();
    // A missing or non-object criteria entry still yields a state, with an empty criteria map.
    if (root.get("criteria") instanceof ObjectNode criteriaNode) {
      for (Map.Entry<String, JsonNode> entry : criteriaNode.properties()) {
        decodeCriterion(entry.getValue())
            .ifPresentOrElse(
                criterion -> criteria.put(entry.getKey(), criterion),
                () -> log.warn("Dropping remembered filter criterion '{}': unreadable", entry.getKey()));
      }
    }
    return Optional.of(new FilterState(search, criteria));
  }

  private static ObjectNode encodeCriterion(FilterCriterion criterion) {
    ObjectNode node = MAPPER.createObjectNode();
    // A null operator is left out, and decode then leaves the operator unset.
    if (criterion.getOperator() != null) {
      node.put("op", criterion.getOperator().name());
    }
    if (criterion.getValue() != null) {
      ObjectNode value = encodeValue(criterion.getValue());
      if (value == null) {
        // One unencodable value drops the whole criterion, so a criterion is never stored partly.
        // A BETWEEN that lost a bound, for example, would filter differently.
        return null;
      }
      node.set("value", value);
    }
    if (criterion.getValue2() != null) {
      ObjectNode value2 = encodeValue(criterion.getValue2());
      if (value2 == null) {
        return null;
      }
      node.set("value2", value2);
    }
    if (!criterion.getValues().isEmpty()) {
      ArrayNode values = node.putArray("values");
      for (Object item : criterion.getValues()) {
        ObjectNode value = encodeValue(item);
        if (value == null) {
          return null;
        }
        values.add(value);
      }
    }
    return node;
  }

  private static Optional<FilterCriterion> decodeCriterion(JsonNode node) {
    if (!node.isObject()) {
      return Optional.empty();
    }
    FilterCriterion criterion = new FilterCriterion();
    JsonNode operatorNode = node.get("op");
    if (operatorNode != null) {
      try {
        criterion.setOperator(FilterOperator.valueOf(operatorNode.stringValue()));
      } catch (IllegalArgumentException e) {
        // A format change (e.g. a renamed operator) drops this criterion, not the whole state
        return Optional.empty();
      }
    }
    if (node.get("value") != null) {
      Object value = decodeValue(node.get("value"));
      if (value == null) {
        return Optional.empty();
      }
      criterion.setValue(value);
    }
    if (node.get("value2") != null) {
      Object value2 = decodeValue(node.get("value2"));
      if (value2 == null) {
        return Optional.empty();
      }
      criterion.setValue2(value2);
    }
    if (node.get("values") instanceof ArrayNode valuesNode) {
      List<Object> values = new ArrayList<>();
      for (JsonNode item : valuesNode) {
        Object value = decodeValue(item);
        if (value == null) {
          return Optional.empty();
        }
        values.add(value);
      }
      criterion.setValues(values);
    }
    return Optional.of(criterion);
  }

  private static ObjectNode encodeValue(Object value) {
    // Long and Integer get separate codes, so each comes back as its own type. Any other type, for
    // example Short, Float or BigInteger, yields null, and the criterion is not persisted.
    String tag = switch (value) {
      case String ignored -> "s";
      case Boolean ignored -> "b";
      case Long ignored -> "l";
      case Integer ignored -> "i";
      case Double ignored -> "d";
      case BigDecimal ignored -> "dec";
      case LocalDate ignored -> "ld";
      case LocalDateTime ignored -> "ldt";
      case LocalTime ignored -> "lt";
      case Enum<?> ignored -> "e";
      default -> null;
    };
    if (tag == null) {
      return null;
    }
    ObjectNode node = MAPPER.createObjectNode();
    node.put("t", tag);
    // An enum is stored by declaring class and constant name, for example "a.b.Status#ACTIVE".
    // getDeclaringClass also covers constants that have their own class body.
    node.put("v", value instanceof Enum<?> enumValue
        ? enumValue.getDeclaringClass().getName() + "#" + enumValue.name()
        : value.toString());
    return node;
  }

  /**
   * Decodes one wrapped value back to its typed form.
   *
   * <p>
   * {@code t} is the type code written by {@link #encodeValue(Object)}; {@code v} holds the value's
   * String form, or {@code FQCN#NAME} for enums.
   *
   * @return the decoded value, or {@code null} when the node is unreadable, e.g. an unknown type
   * code, a malformed fragment or an unloadable enum class
   */
  private static Object decodeValue(JsonNode node) {
    // v must be a JSON string. A number stored directly under v is rejected, not converted.
    if (!node.isObject() || node.get("t") == null || node.get("v") == null || !node.get("v").isTextual()) {
      return null;
    }
    String tag = node.get("t").stringValue();
    String raw = node.get("v").stringValue();
    try {
      return switch (tag) {
        case "s" -> raw;
        // Boolean.valueOf never fails. Any text other than "true" (in any case) decodes as false.
        case "b" -> Boolean.valueOf(raw);
        case "l" -> Long.valueOf(raw);
        case "i" -> Integer.valueOf(raw);
        case "d" -> Double.valueOf(raw);
        case "dec" -> new BigDecimal(raw);
        case "ld" -> LocalDate.parse(raw);
        case "ldt" -> LocalDateTime.parse(raw);
        case "lt" -> LocalTime.parse(raw);
        case "e" -> decodeEnum(raw);
        default -> null;
      };
    } catch (RuntimeException | ClassNotFoundException e) {
      return null;
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object decodeEnum(String raw) throws ClassNotFoundException {
    // Without a '#' there is no class/constant split, so the value is unreadable.
    int separator = raw.indexOf('#');
    if (separator < 0) {
      return null;
    }
    Class<?> enumClass = Class.forName(raw.substring(0, separator));
    if (!enumClass.isEnum()) {
      return null;
    }
    return Enum.valueOf((Class<Enum>) enumClass, raw.substring(separator + 1));
  }
}
