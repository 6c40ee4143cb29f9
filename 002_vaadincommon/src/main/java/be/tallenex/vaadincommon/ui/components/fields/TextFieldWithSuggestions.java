/*
 * A string combo box that also accepts typed values. Every constructor ends in init, which turns
 * on custom values. When a non-blank value is entered, its trimmed text is added to the suggestion
 * list, the list is re-sorted and reloaded as the items, and the value is selected. setSuggestions
 * replaces the list with a sorted, caller-supplied one.
 */
package be.tallenex.vaadincommon.ui.components.fields;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.combobox.ComboBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TextFieldWithSuggestions extends ComboBox<String> {

  /**
   * Backs the combo box items; setSuggestions replaces it and custom entries add to it.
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
    init();
  }

  public TextFieldWithSuggestions(String label, String... items) {
    super(label, items);
    init();
  }

  public TextFieldWithSuggestions(HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> listener) {
    super(listener);
    init();
  }

  public TextFieldWithSuggestions(String label, HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> listener) {
    super(label, listener);
    init();
  }

  public TextFieldWithSuggestions(String label, HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> listener, String... items) {
    super(label, listener, items);
    init();
  }

  public void init() {
    setAllowCustomValue(true);
    addCustomValueSetListener(event -> {
      // Trimming means "  abc " is stored and selected as "abc", while input of only spaces
      // becomes empty and is ignored.
      String customValue = event.getDetail().trim();
      if (!customValue.isEmpty()) {
        suggestions.add(customValue);
        suggestions.sort(String::compareTo);
        // The items must be reset after the add, or the new entry would not appear in the
        // dropdown.
        setItems(suggestions);
        setValue(customValue);
      }
    });
  }

  public void setSuggestions(List<String> suggestions) {
    // Sorts the caller's list in place, so it must be mutable, and later custom entries are added
    // to that same list object.
    suggestions.sort(String::compareTo);
    this.suggestions = suggestions;
    setItems(this.suggestions);
  }
}
