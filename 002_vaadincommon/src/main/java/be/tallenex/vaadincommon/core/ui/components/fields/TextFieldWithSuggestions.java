/*
 * A string ComboBox that also accepts typed values. Each non-blank custom value is trimmed, added
 * to the suggestion list and re-sorted, then the list is re-bound as the items and the value is
 * selected. Every constructor calls the matching ComboBox constructor and then init, which turns
 * on custom values and registers that listener. Constructors that take items copy them into a
 * mutable list, and setSuggestions replaces the list.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import com.vaadin.flow.component.combobox.ComboBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TextFieldWithSuggestions extends ComboBox<String> {
    /**
     * Starts as an empty, mutable list. The same instance is passed to setItems, so it is both the
     * shown items and the list that custom values are added to.
     */
    private List<String> suggestions = new ArrayList<>();

    public TextFieldWithSuggestions() {
        init();
    }

    public TextFieldWithSuggestions(int pageSize) {
        super(pageSize);
        init();
    }

    public TextFieldWithSuggestions(String label) {
        super(label);
        init();
    }

    public TextFieldWithSuggestions(String label, Collection<String> items) {
        super(label, items);
        suggestions = new ArrayList<>(items);
        init();
    }

    public TextFieldWithSuggestions(String label, String... items) {
        super(label, items);
        suggestions = new ArrayList<>(Arrays.asList(items));
        init();
    }

    public TextFieldWithSuggestions(ValueChangeListener<ComponentValueChangeEvent<ComboBox<String>, String>> listener) {
        super(listener);
        init();
    }

    public TextFieldWithSuggestions(String label, ValueChangeListener<ComponentValueChangeEvent<ComboBox<String>, String>> listener) {
        super(label, listener);
        init();
    }

    public TextFieldWithSuggestions(String label, ValueChangeListener<ComponentValueChangeEvent<ComboBox<String>, String>> listener, String... items) {
        super(label, listener, items);
        suggestions = new ArrayList<>(Arrays.asList(items));
        init();
    }

    public void init() {
        this.setAllowCustomValue(true);
        // Adds to the list given to setSuggestions (or to the constructor's items), so a list given
        // to setSuggestions must be mutable before a custom value is entered.
        this.addCustomValueSetListener(event -> {
            // Input made only of spaces trims to empty and is ignored, while "  Foo " is stored as
            // "Foo".
            var customValue = event.getDetail().trim();
            if (!customValue.isEmpty()) {
                suggestions.add(customValue);
                // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
                suggestions.sort(String::compareTo);
                setItems(suggestions);
                setValue(customValue);
            }
        });
    }

    public void setSuggestions(List<String> suggestions) {
        // Sorts the caller's own list in place and keeps that same instance. An unmodifiable list
        // such as one from List.of throws here, on the sort.
        suggestions.sort(String::compareTo);
        this.suggestions = suggestions;
        setItems(this.suggestions);
    }
}
