/*
 * Wraps a name-to-Object property map and reads typed values from it by casting, falling back to a
 * caller-given default when a key is absent. The map is held by reference, not copied, so set()
 * and outside changes to it are seen by every later read. A value of the wrong type makes the cast
 * throw ClassCastException rather than fall back to the default.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import be.tallenex.vaadincommon.core.util.DateTimeUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ContextProperties implements Serializable {
    private Map<String, Object> properties;

    public ContextProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public static ContextProperties empty() {
        return new ContextProperties(Collections.emptyMap());
    }

    public Map<String, Object> get() {
        return properties;
    }

    public void set(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * Unchecked cast: the element type T is not verified, so a mismatch surfaces only when an
     * element is used.
     */
    public <T> List<T> getList(String propertyName) {
        if (!properties.containsKey(propertyName)) {
            return Collections.emptyList();
        }
        return (List) properties.get(propertyName);
    }

    /**
     * A missing key yields 0 here, while a key present with a null value yields null.
     */
    public Integer getTimeInMinutes(String property) {
        return getTimeInMinutes(property, 0);
    }

    public int getInt(String property, int defaultValue) {
        // A key mapped to null counts as absent here, so both cases return defaultValue;
        // getBoolean behaves the same way.
        return Optional.ofNullable(properties.get(property)).map(o -> (Integer) o).orElse(defaultValue);
    }

    public int getInt(String property) {
        // No default: a missing or null value throws a RuntimeException naming the property.
        return Optional.ofNullable(properties.get(property)).map(o -> (Integer) o)
                .orElseThrow(() -> new RuntimeException("Property " + property + " moet geconfigureerd zijn want er is geen default waarde gespecifieerd!"));
    }

    public ApplicationListItemResource getApplicationListItem(String property) {
        return getApplicationListItem(property, null);
    }

    public ApplicationListItemResource getApplicationListItem(String property, ApplicationListItemResource defaultValue) {
        if (!properties.containsKey(property)) {
            return defaultValue;
        }

        return (ApplicationListItemResource) properties.get(property);
    }

    public Integer getTimeInMinutes(String propertyName, Integer defaultValue) {
        if (!properties.containsKey(propertyName)) {
            return defaultValue;
        }

        String date = (String) properties.get(propertyName);
        // A key present with a null value returns null instead of defaultValue, as getString also
        // does.
        if (date == null) {
            return null;
        }

        return DateTimeUtil.parseMinutesFromTime(date);
    }

    public boolean getBoolean(String property) {
        return getBoolean(property, false);
    }

    public boolean getBoolean(String property, boolean defaultValue) {
        if (!properties.containsKey(property)) {
            return defaultValue;
        }

        return Optional.ofNullable((Boolean) properties.get(property)).orElse(defaultValue);
    }

    public String getString(String property) {
        return getString(property, null);
    }

    public String getString(String property, String defaultValue) {
        if (!properties.containsKey(property)) {
            return defaultValue;
        }

        return (String) properties.get(property);
    }

    public enum Enabled {
        TRUE("TRUE"), FALSE("FALSE");

        private String text;

        private Enabled(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Matches on the exact, case-sensitive text; unknown or null text returns null rather than
         * throwing, because equals is called on the constant's text.
         */
        public static Enabled get(String text) {
            for (Enabled enabled : Enabled.values()) {
                if (enabled.getText().equals(text)) {
                    return enabled;
                }
            }

            return null;
        }

        public String getText() {
            return text;
        }
    }
}
