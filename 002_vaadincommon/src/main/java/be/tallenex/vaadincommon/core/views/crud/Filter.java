/*
 * Holds the criteria a grid query is filtered by: free search text, field values by name, the
 * resolved filter fields and the criteria by key. The full constructor replaces null collections
 * with empty ones, so the getters never return a null collection and lookups of unknown keys
 * return null. The typed getters read from the same values map and differ only in how they convert
 * the value.
 */
package be.tallenex.vaadincommon.core.views.crud;

import be.tallenex.vaadincommon.core.ui.components.masterdetail.filter.FilterCriterion;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.filter.ResolvedFilterField;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Filter {

    private final String searchText;
    private final Map<String, Object> values;
    private final List<ResolvedFilterField> filterFields;
    private final Map<String, FilterCriterion> filterCriteria;

    public Filter(String searchText, Map<String, Object> values) {
        this(searchText, values, Collections.emptyList(), Collections.emptyMap());
    }

    /**
     * Only the collections are defaulted; searchText is kept as given and may be null, which is
     * why hasSearchText exists.
     */
    public Filter(String searchText, Map<String, Object> values, List<ResolvedFilterField> filterFields, Map<String, FilterCriterion> filterCriteria) {
        this.searchText = searchText;
        this.values = values != null ? values : Collections.emptyMap();
        this.filterFields = filterFields != null ? filterFields : Collections.emptyList();
        this.filterCriteria = filterCriteria != null ? filterCriteria : Collections.emptyMap();
    }

    public String getSearchText() {
        return searchText;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String fieldName) {
        return values.get(fieldName);
    }

    /**
     * This is a plain cast, so it returns null for a missing key and throws ClassCastException if
     * the stored value is not a Boolean.
     */
    public Boolean getBoolean(String fieldName) {
        return (Boolean) values.get(fieldName);
    }

    /**
     * Unlike the cast getters, any type is accepted and turned into text, for example an Integer
     * 42 becomes "42".
     */
    public String getString(String fieldName) {
        Object value = values.get(fieldName);
        return value != null ? value.toString() : null;
    }

    /**
     * Plain cast: null when missing, ClassCastException when the value is, for example, a Long.
     */
    public Integer getInteger(String fieldName) {
        return (Integer) values.get(fieldName);
    }

    /**
     * Null gives false and "" gives false, but " " gives true because whitespace is not trimmed.
     */
    public boolean hasSearchText() {
        return (searchText != null) && !searchText.isEmpty();
    }

    public List<ResolvedFilterField> getFilterFields() {
        return filterFields;
    }

    public FilterCriterion getCriterion(String key) {
        return filterCriteria.get(key);
    }

    public Map<String, FilterCriterion> getFilterCriteria() {
        return filterCriteria;
    }
}
