package be.tallenex.vaadincommon.core.data;

import java.util.HashMap;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * (De)serialization of a {@link License}'s dimension counts — a flat JSON object
 * mapping a licensing-dimension code to a count, e.g. {@code {"USERS":5}}.
 */
public final class DimensionCounts {

    /**
     * One shared mapper; Jackson mappers can be reused across threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A TypeReference keeps the generic Map<String, Integer> type at runtime, so values are read
     * as Integers.
     */
    private static final TypeReference<Map<String, Integer>> TYPE =
            new TypeReference<>() {};

    private DimensionCounts() {
    }

    /**
     * Parses a JSON dimension-counts string into a map.
     *
     * @param json the stored value; {@code null}, blank or invalid JSON yields an empty map
     * @return the parsed counts
     */
    public static Map<String, Integer> parse(String json) {
        // Both branches return a mutable map, because License.setDimensionCount edits the result
        // and writes it back.
        if (json == null || json.trim().isEmpty()) {
            return new HashMap<>();
        }
        try {
            return MAPPER.readValue(json, TYPE);
        } catch (JacksonException e) {
            return new HashMap<>();
        }
    }

    /**
     * Serializes a dimension-counts map to its JSON storage form.
     *
     * @param counts the counts; {@code null} or empty yields {@code null}
     * @return the JSON string, or {@code null} when there is nothing to store or serialization fails
     */
    public static String toJson(Map<String, Integer> counts) {
        // An empty map is stored as null, not "{}", so the column is cleared.
        if (counts == null || counts.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(counts);
        } catch (JacksonException e) {
            return null;
        }
    }
}
