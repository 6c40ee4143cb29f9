package be.tallenex.vaadincommon.core.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Data carried along a registration, taken from the query parameters of the
 * registration URL and stored as JSON.
 */
public record RegistrationAttributes(Map<String, String> values) {

    /**
     * No more than this many parameters are taken over.
     */
    static final int MAX_ENTRIES = 20;

    /**
     * A value longer than this is cut off at this length.
     */
    static final int MAX_VALUE_LENGTH = 200;

    /**
     * Accepted keys: letters, digits, {@code _}, {@code .} and {@code -},
     * at most 40 characters.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_.-]{1,40}");

    /**
     * This mapper is shared by all instances and only used for reading and writing, never
     * reconfigured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private static final RegistrationAttributes EMPTY = new RegistrationAttributes(Map.of());

    public RegistrationAttributes {
        // The map is copied in its original order and wrapped so the record cannot be changed
        // afterwards. A null map becomes empty.
        values = values == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * @return a registration without attributes
     */
    public static RegistrationAttributes empty() {
        return EMPTY;
    }

    /**
     * Takes over the first non-blank value of each parameter with a valid key,
     * trimmed and cut to the maximum length.
     */
    public static RegistrationAttributes fromQueryParameters(Map<String, List<String>> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return empty();
        }
        Map<String, String> kept = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            // The limit counts kept entries, so rejected parameters do not use up slots. With 25
            // valid parameters, the first 20 in iteration order are kept.
            if (kept.size() >= MAX_ENTRIES) {
                break;
            }
            String key = entry.getKey();
            List<String> values = entry.getValue();
            // Invalid keys are dropped silently. For a repeated parameter, only its first value is
            // used.
            if (key == null || !KEY.matcher(key).matches() || values == null || values.isEmpty()) {
                continue;
            }
            String value = values.get(0);
            if (value == null) {
                continue;
            }
            value = value.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (value.length() > MAX_VALUE_LENGTH) {
                // The cut happens after trimming, so a 250-character value keeps its first 200
                // characters.
                value = value.substring(0, MAX_VALUE_LENGTH);
            }
            kept.put(key, value);
        }
        return kept.isEmpty() ? empty() : new RegistrationAttributes(kept);
    }

    public static RegistrationAttributes fromJson(String json) {
        if (json == null || json.isBlank()) {
            return empty();
        }
        try {
            // Stored JSON is taken as it is, without the key, count and length limits of
            // fromQueryParameters. JSON whose values are not strings counts as unreadable.
            return new RegistrationAttributes(JSON.readValue(json, new TypeReference<Map<String, String>>() { }));
        } catch (JsonProcessingException e) {
            // Unreadable attributes are treated as none.
            return empty();
        }
    }

    /**
     * @return the JSON form, or {@code null} when there are no attributes
     */
    public String toJson() {
        // An empty set is written as null rather than "{}". fromJson turns null back into an empty
        // set, so the round trip is preserved.
        if (values.isEmpty()) {
            return null;
        }
        try {
            return JSON.writeValueAsString(values);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Registration attributes cannot be written as JSON", e);
        }
    }

    public Optional<String> get(String key) {
        return Optional.ofNullable(values.get(key));
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
