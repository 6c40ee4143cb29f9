/*
 * Fluent configuration for a master-detail view whose details open in a dialog. The top-level
 * object holds a header setup, an optional custom header component and the dialog width. Nested
 * classes describe header buttons, the search field, the filter button with its fields, and menu
 * items. Every with-method sets or appends a value and returns the same instance so calls chain.
 * Getters return the stored values or fallbacks, and the isValid methods report whether the
 * required parts are set.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail;

import be.tallenex.vaadincommon.core.ui.components.masterdetail.filter.FilterFieldType;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.filter.FilterOperator;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class MasterDetailWithDetailsConfiguration {
    /**
     * A header configuration exists by default, so the default new button and search field are
     * present without any call to withHeader.
     */
    private HeaderConfiguration headerConfiguration = HeaderConfiguration.headerConfiguration();
    /**
     * Null unless set. The two withHeader overloads fill separate fields and neither clears the
     * other, so both can be set at once.
     */
    private Component headerComponent;
    /**
     * Defaults to 600, and withDetailsDialogWidth accepts null, which replaces this default.
     */
    private Integer detailsDialogWidth = 600;

    public static MasterDetailWithDetailsConfiguration masterDetailWithDetailsConfiguration() {
        return new MasterDetailWithDetailsConfiguration();
    }

    public MasterDetailWithDetailsConfiguration withHeader(HeaderConfiguration headerConfiguration) {
        this.headerConfiguration = headerConfiguration;
        return this;
    }

    public MasterDetailWithDetailsConfiguration withHeader(Component headerComponent) {
        this.headerComponent = headerComponent;
        return this;
    }

    public HeaderConfiguration getHeaderConfiguration() {
        return headerConfiguration;
    }

    public Component getHeaderComponent() {
        return headerComponent;
    }

    public Integer getDetailsDialogWidth() {
        return detailsDialogWidth;
    }

    public MasterDetailWithDetailsConfiguration withDetailsDialogWidth(Integer detailsDialogWidth) {
        this.detailsDialogWidth = detailsDialogWidth;
        return this;
    }

    public static class HeaderConfiguration {
        /**
         * The default new button has a title but no click listener, so its isValid stays false
         * until a listener is added or the button is replaced.
         */
        private ButtonConfiguration newButtonConfiguration = ButtonConfiguration.buttonConfiguration().withTitle("New item");
        /**
         * Present by default but invalid until a placeholder is given.
         */
        private SearchFieldConfiguration searchFieldConfiguration = SearchFieldConfiguration.searchFieldConfiguration();
        /**
         * Null by default, unlike the new button and search field, so no filter button exists
         * unless one is supplied.
         */
        private FilterButtonConfiguration filterButtonConfiguration;
        /**
         * These lists, along with menuItems, fill in call order. Their getters return the live
         * lists, so entries can also be added or removed through them.
         */
        private List<ButtonConfiguration> buttons = new ArrayList<>();
        private List<Component> components = new ArrayList<>();
        private final List<MenuItemConfiguration> menuItems = new ArrayList<>();
        /**
         * Both flags default to true and must be switched off explicitly.
         */
        private boolean fixed = true;
        private boolean columnResetButton = true;

        public static HeaderConfiguration headerConfiguration() {
            return new HeaderConfiguration();
        }

        public HeaderConfiguration withNewButtonConfiguration(ButtonConfiguration newButtonConfiguration) {
            this.newButtonConfiguration = newButtonConfiguration;
            return this;
        }

        public HeaderConfiguration withSearchFieldConfiguration(SearchFieldConfiguration searchFieldConfiguration) {
            this.searchFieldConfiguration = searchFieldConfiguration;
            return this;
        }

        public HeaderConfiguration withFilterButtonConfiguration(FilterButtonConfiguration filterButtonConfiguration) {
            this.filterButtonConfiguration = filterButtonConfiguration;
            return this;
        }

        public HeaderConfiguration withButtonConfiguration(ButtonConfiguration button) {
            buttons.add(button);
            return this;
        }

        public HeaderConfiguration withComponent(Component component) {
            components.add(component);
            return this;
        }

        public ButtonConfiguration getNewButtonConfiguration() {
            return newButtonConfiguration;
        }

        public SearchFieldConfiguration getSearchFieldConfiguration() {
            return searchFieldConfiguration;
        }

        public FilterButtonConfiguration getFilterButtonConfiguration() {
            return filterButtonConfiguration;
        }

        public HeaderConfiguration fixed(boolean fixed) {
            this.fixed = fixed;
            return this;
        }

        public boolean isFixed() {
            return fixed;
        }

        public HeaderConfiguration withColumnResetButton(boolean columnResetButton) {
            this.columnResetButton = columnResetButton;
            return this;
        }

        public boolean isColumnResetButton() {
            return columnResetButton;
        }

        public HeaderConfiguration withMenuItem(MenuItemConfiguration menuItem) {
            menuItems.add(menuItem);
            return this;
        }

        /**
         * Shortcut that builds a MenuItemConfiguration with this text and action and no icon.
         */
        public HeaderConfiguration withMenuItem(String text, Runnable action) {
            return withMenuItem(MenuItemConfiguration.menuItemConfiguration(text, action));
        }

        public List<MenuItemConfiguration> getMenuItems() {
            return menuItems;
        }

        public List<ButtonConfiguration> getButtons() {
            return buttons;
        }

        public List<Component> getComponents() {
            return components;
        }
    }

    public static class ButtonConfiguration {
        private Component icon;
        private String title;
        private ComponentEventListener<ClickEvent<Button>> clickListener;

        public static ButtonConfiguration buttonConfiguration() {
            return new ButtonConfiguration();
        }

        public ButtonConfiguration withIcon(Component icon) {
            this.icon = icon;
            return this;
        }

        public ButtonConfiguration withTitle(String title) {
            this.title = title;
            return this;
        }

        public ButtonConfiguration withClickListener(ComponentEventListener<ClickEvent<Button>> clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public Component getIcon() {
            return icon;
        }

        public ComponentEventListener<ClickEvent<Button>> getClickListener() {
            return clickListener;
        }

        /**
         * The icon is optional, but the title and the click listener are both required.
         */
        public boolean isValid() {
            return title != null && clickListener != null;
        }
    }

    public static class SearchFieldConfiguration {
        private String placeholder;

        public static SearchFieldConfiguration searchFieldConfiguration() {
            return new SearchFieldConfiguration();
        }

        public SearchFieldConfiguration withPlaceholder(String placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public boolean isValid() {
            return placeholder != null;
        }
    }

    public static class FilterButtonConfiguration {
        private Component icon;
        private String title;
        private String dialogTitle;
        private String applyButtonTitle;
        private String resetButtonTitle;
        /**
         * True by default, which on its own makes the configuration valid even with no filter
         * fields.
         */
        private boolean allColumns = true;
        private final List<FilterFieldConfiguration> filterFields = new ArrayList<>();
        private final List<String> excludedColumns = new ArrayList<>();

        public static FilterButtonConfiguration filterButtonConfiguration() {
            return new FilterButtonConfiguration();
        }

        public FilterButtonConfiguration withIcon(Component icon) {
            this.icon = icon;
            return this;
        }

        public FilterButtonConfiguration withTitle(String title) {
            this.title = title;
            return this;
        }

        public FilterButtonConfiguration withDialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        public FilterButtonConfiguration withApplyButtonTitle(String applyButtonTitle) {
            this.applyButtonTitle = applyButtonTitle;
            return this;
        }

        public FilterButtonConfiguration withResetButtonTitle(String resetButtonTitle) {
            this.resetButtonTitle = resetButtonTitle;
            return this;
        }

        public FilterButtonConfiguration withFilterField(FilterFieldConfiguration filterField) {
            filterFields.add(filterField);
            return this;
        }

        public FilterButtonConfiguration withAllColumns(boolean allColumns) {
            this.allColumns = allColumns;
            return this;
        }

        /**
         * Appends each key in order and keeps repeated keys. Calling it with no keys changes
         * nothing.
         */
        public FilterButtonConfiguration withoutColumns(String... keys) {
            for (var key : keys) {
                excludedColumns.add(key);
            }
            return this;
        }

        public Component getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public String getDialogTitle() {
            // Falls back to the button title, so title "Filter" with no dialog title gives
            // "Filter".
            return dialogTitle != null ? dialogTitle : title;
        }

        public String getApplyButtonTitle() {
            return applyButtonTitle;
        }

        public String getResetButtonTitle() {
            return resetButtonTitle;
        }

        public boolean isAllColumns() {
            return allColumns;
        }

        public List<FilterFieldConfiguration> getFilterFields() {
            return filterFields;
        }

        public List<String> getExcludedColumns() {
            return excludedColumns;
        }

        public boolean isValid() {
            // The only invalid case is allColumns false together with an empty filter field list.
            return allColumns || !filterFields.isEmpty();
        }
    }

    public static class FilterFieldConfiguration {
        private String fieldName;
        private String label;
        /**
         * TEXT by default. withEnum and withReference overwrite the type, and a later withType
         * overwrites theirs while keeping the items, label generator and mapper.
         */
        private FilterFieldType type = FilterFieldType.TEXT;
        private FilterOperator defaultOperator;
        /**
         * Separates "never set" from "set to null": withDefaultOperator(null) makes
         * getDefaultOperator return null instead of the type's default.
         */
        private boolean defaultOperatorSet;
        private List<FilterOperator> operators;
        private Object defaultValue;
        private List<Object> items;
        private ItemLabelGenerator<Object> itemLabelGenerator;
        private Function<Object, Object> valueMapper;

        public static FilterFieldConfiguration filterFieldConfiguration() {
            return new FilterFieldConfiguration();
        }

        public static FilterFieldConfiguration filterFieldConfiguration(String fieldName) {
            return new FilterFieldConfiguration().withFieldName(fieldName);
        }

        public FilterFieldConfiguration withFieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public FilterFieldConfiguration withLabel(String label) {
            this.label = label;
            return this;
        }

        public FilterFieldConfiguration withType(FilterFieldType type) {
            this.type = type;
            return this;
        }

        public FilterFieldConfiguration withDefaultOperator(FilterOperator defaultOperator) {
            this.defaultOperator = defaultOperator;
            this.defaultOperatorSet = true;
            return this;
        }

        public FilterFieldConfiguration withOperators(FilterOperator... operators) {
            // List.of stores an unmodifiable list and throws on a null element. Calling with no
            // arguments stores an empty list, which still overrides the type's operators.
            this.operators = List.of(operators);
            return this;
        }

        public FilterFieldConfiguration withDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /**
         * Stores the identity mapper, so the mapped value is the selected item itself.
         */
        public <D> FilterFieldConfiguration withEnum(List<D> items, ItemLabelGenerator<D> itemLabelGenerator) {
            this.type = FilterFieldType.ENUM;
            // Unchecked casts store the typed list and generator as Object-typed. No element types
            // are checked at runtime here, so items and generator must match.
            this.items = (List<Object>) items;
            this.itemLabelGenerator = (ItemLabelGenerator<Object>) itemLabelGenerator;
            this.valueMapper = Function.identity();
            return this;
        }

        /**
         * Works like withEnum but takes a caller-supplied mapper from each item of type D to a
         * value of type V.
         */
        public <D, V> FilterFieldConfiguration withReference(List<D> items, ItemLabelGenerator<D> itemLabelGenerator, Function<D, V> valueMapper) {
            this.type = FilterFieldType.REFERENCE;
            this.items = (List<Object>) items;
            this.itemLabelGenerator = (ItemLabelGenerator<Object>) itemLabelGenerator;
            this.valueMapper = (Function<Object, Object>) valueMapper;
            return this;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getLabel() {
            // Falls back to the field name, so filterFieldConfiguration("city") without withLabel
            // gives "city".
            return label != null ? label : fieldName;
        }

        public FilterFieldType getType() {
            return type;
        }

        public FilterOperator getDefaultOperator() {
            // An explicit default wins even when it is null. Otherwise the type supplies the
            // default, and a null type gives null.
            return defaultOperatorSet ? defaultOperator : (type != null ? type.getDefaultOperator() : null);
        }

        public List<FilterOperator> getOperators() {
            // An explicit list wins. Otherwise the type's operators are used, or an empty list
            // when the type was set to null.
            return operators != null ? operators : (type != null ? type.getOperators() : List.of());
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
    }

    /**
     * A menu entry with text, an optional icon and an action. None of its values are validated.
     */
    public static class MenuItemConfiguration {
        private String text;
        private Component icon;
        private Runnable action;

        public static MenuItemConfiguration menuItemConfiguration() {
            return new MenuItemConfiguration();
        }

        public static MenuItemConfiguration menuItemConfiguration(String text, Runnable action) {
            return new MenuItemConfiguration().withText(text).withAction(action);
        }

        public MenuItemConfiguration withText(String text) {
            this.text = text;
            return this;
        }

        public MenuItemConfiguration withIcon(Component icon) {
            this.icon = icon;
            return this;
        }

        public MenuItemConfiguration withAction(Runnable action) {
            this.action = action;
            return this;
        }

        public String getText() {
            return text;
        }

        public Component getIcon() {
            return icon;
        }

        public Runnable getAction() {
            return action;
        }
    }
}
