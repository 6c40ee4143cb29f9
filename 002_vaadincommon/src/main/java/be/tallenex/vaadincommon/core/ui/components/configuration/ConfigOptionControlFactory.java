package be.tallenex.vaadincommon.core.ui.components.configuration;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.config.configoptions.ApplicationListItemResource;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigOption;
import be.tallenex.vaadincommon.core.config.configoptions.ValidValuesResolver;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.ListBoxItem;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ApplicationListComboBoxService;
import be.tallenex.vaadincommon.core.ui.components.DecimalField;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.timepicker.TimePicker;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Builds the concrete Vaadin form field for a {@link ConfigOption} and converts between the field's
 * native representation and the canonical String form of the option's value.
 *
 * <p>Supported data types: STRING (text / password / textarea / combo of valid values), BOOLEAN (checkbox),
 * INTEGER, DOUBLE, TIME, APPLICATION_LIST_ITEM (combo or multi-combo), ENTITY (combo or multi-combo).
 *
 * <p><strong>Multi-value encoding.</strong> For APPLICATION_LIST_ITEM / ENTITY fields,
 * {@link #applyStringValue(ConfigOption, AbstractField, String, Long)} parses the value
 * as a comma-separated list of entity IDs and selects all matches in a {@link MultiSelectComboBox},
 * while {@link #readAsString(ConfigOption, AbstractField)} reads the selection back as a comma-separated
 * list of IDs. The same encoding applies for both field types.
 */
public final class ConfigOptionControlFactory {

    private ConfigOptionControlFactory() {}

    /**
     * Values compared against the option's controlType. Anything else, including null, yields a
     * plain TextField.
     */
    public static class ControlType {
        public static final String TEXTFIELD = "TEXTFIELD";
        public static final String TEXTAREA = "TEXTAREA";
        public static final String PASSWORD = "PASSWORD";
    }

    /**
     * Builds the field for {@code option}. If the option declares a control provider, that provider
     * creates the field and it is returned as is. Otherwise the field is composed from the option's
     * dataType / validValues / dataCount and made read-only if the option is {@code readOnly}.
     *
     * <p>{@code accountId} is forwarded to the control provider and to
     * {@link be.tallenex.vaadincommon.core.config.configoptions.ValidValuesResolver#getValues(Long)}.
     */
    public static AbstractField<?, ?> buildControl(ConfigOption option, Long accountId) {
        // The provider's field is returned untouched. The option's readOnly flag is not applied to
        // it here.
        if (option.getControlProvider() != null) {
            return option.getControlProvider().create(option, accountId);
        }
        AbstractField<?, ?> field = createField(option, accountId);
        if (option.isReadOnly()) {
            ((HasValue<?, ?>) field).setReadOnly(true);
        }
        return field;
    }

    private static AbstractField<?, ?> createField(ConfigOption option, Long accountId) {
        String dataType = option.getDataType();

        if ("STRING".equals(dataType)) {
            List<String> validValues = resolveStringValidValues(option, accountId);
            if (validValues != null && !validValues.isEmpty()) {
                ComboBox<String> combo = new ComboBox<>();
                combo.setItems(validValues);
                // Canonical key (stored + looked up) -> localized display label (rendered only).
                // Falls back to the key itself when no translation exists.
                Map<String, String> labels = validValueLabels(option, validValues);
                // Values missing from the map display as themselves.
                combo.setItemLabelGenerator(value -> labels.getOrDefault(value, value));
                combo.setClearButtonVisible(true);
                return combo;
            }
            String controlType = option.getControlType();
            if (ControlType.PASSWORD.equals(controlType)) {
                return new PasswordField();
            }
            if (ControlType.TEXTAREA.equals(controlType)) {
                TextArea textArea = new TextArea();
                textArea.setMinHeight("8em");
                return textArea;
            }
            return new TextField();
        }

        if ("BOOLEAN".equals(dataType)) {
            return new Checkbox();
        }

        if ("INTEGER".equals(dataType)) {
            return new IntegerField();
        }

        if ("DOUBLE".equals(dataType)) {
            return new DecimalField();
        }

        if ("TIME".equals(dataType)) {
            return new TimePicker();
        }

        // Multi-select when dataCount is unset or above one. For example, null → multi, 1 →
        // single, 3 → multi, and 0 → single.
        boolean multi = option.getDataCount() == null || option.getDataCount() > 1;

        if ("APPLICATION_LIST_ITEM".equals(dataType)) {
            return multi ? buildApplicationListMulti(option, accountId) : buildApplicationListSingle(option, accountId);
        }

        if ("ENTITY".equals(dataType)) {
            return multi ? buildEntityMulti(option, accountId) : buildEntitySingle(option, accountId);
        }

        // Any dataType not handled above fails immediately with the offending value in the
        // message.
        throw new IllegalStateException("Unsupported config option dataType: " + dataType);
    }

    private static List<String> resolveStringValidValues(ConfigOption option, Long accountId) {
        // Static validValues win over a resolver. An empty static list falls through to the
        // resolver.
        if (option.getValidValues() != null && !option.getValidValues().isEmpty()) {
            return option.getValidValues();
        }
        if (option.getValidValuesResolver() != null) {
            // STRING-typed resolvers return List<String>; cast is the resolver's responsibility.
            @SuppressWarnings("unchecked")
            List<String> resolved = (List<String>) (List<?>) option.getValidValuesResolver().getValues(accountId);
            return resolved;
        }
        // No valid values means a free-text control is built instead of a combo.
        return null;
    }

    /**
     * Localized display labels for a {@code validValues} combobox. Each value {@code v} of the option
     * is mapped to the message translating {@code "<nameI18nKey>.value.<v>"}, falling back to {@code v}
     * itself when no translation exists. Only the display label changes — the canonical keys are what
     * {@link #applyStringValue} / {@link #readAsString} handle.
     */
    private static Map<String, String> validValueLabels(ConfigOption option, List<String> values) {
        Map<String, String> labels = new LinkedHashMap<>();
        if (values == null) return labels;
        String base = option.getNameI18nKey();
        for (String value : values) {
            // Null values get no entry. Labels are looked up by value, with the value itself as
            // the fallback.
            if (value == null) continue;
            String label = value;
            if (base != null && !base.isBlank()) {
                // For example, nameI18nKey "cfg.mode" and value "FAST" give the key
                // "cfg.mode.value.FAST". A result equal to the key means no translation exists.
                String key = base + ".value." + value;
                String translated = Translations.translate(key);
                if (translated != null && !translated.equals(key)) {
                    label = translated;
                }
            }
            labels.put(value, label);
        }
        return labels;
    }

    // ======== APPLICATION_LIST_ITEM -- detached resource ========

    private static ComboBox<ApplicationListItemResource> buildApplicationListSingle(ConfigOption option, Long accountId) {
        ComboBox<ApplicationListItemResource> combo = new ComboBox<>();
        combo.setItems(resolveApplicationListItems(option, accountId));
        combo.setItemLabelGenerator(applicationListItemLabelGenerator());
        combo.setClearButtonVisible(true);
        return combo;
    }

    private static MultiSelectComboBox<ApplicationListItemResource> buildApplicationListMulti(ConfigOption option, Long accountId) {
        MultiSelectComboBox<ApplicationListItemResource> combo = new MultiSelectComboBox<>();
        combo.setItems(resolveApplicationListItems(option, accountId));
        combo.setItemLabelGenerator(applicationListItemLabelGenerator());
        return combo;
    }

    /**
     * Locale-aware label generator for APPLICATION_LIST_ITEM selectors. Reads
     * {@link be.tallenex.vaadincommon.core.services.ApplicationListComboBoxService#getTranslatedLabel(Long, String)}
     * at render time for the locale that was current when the generator was built. Falls back to the
     * resource's {@code code} when the service has no label for the (item, locale).
     */
    private static ItemLabelGenerator<ApplicationListItemResource> applicationListItemLabelGenerator() {
        var service = ApplicationContextProvider.getBean(
                be.tallenex.vaadincommon.core.services.ApplicationListComboBoxService.class);
        // The locale is captured once when the generator is built. A later locale change does not
        // relabel an existing field.
        String locale = service.getCurrentLocale();
        return item -> {
                    String translated = service.getTranslatedLabel(item.getId(), locale);
                    // A blank translation falls back to the item's code.
                    return StringUtils.isNotBlank(translated) ? translated : item.getCode();
                };
    }

    /** Resolves the option's items as detached {@link ApplicationListItemResource} instances.
     *  Accepts either {@code ValidValuesResolver<ApplicationListItemResource>} or
     *  {@code ValidValuesResolver<ApplicationListItem>} (converted on the fly via
     *  {@link #toResource(ApplicationListItem)}). */
    private static List<ApplicationListItemResource> resolveApplicationListItems(ConfigOption option, Long accountId) {
        var resolver = option.getValidValuesResolver();
        if (resolver == null) return List.of();
        List<?> raw = resolver.getValues(accountId);
        // A null or empty resolver result gives an empty item list rather than an error.
        if (raw == null || raw.isEmpty()) return List.of();
        List<ApplicationListItemResource> result = new ArrayList<>(raw.size());
        for (Object item : raw) {
            if (item instanceof ApplicationListItemResource r) {
                result.add(r);
            } else if (item instanceof ApplicationListItem e) {
                result.add(toResource(e));
            } else if (item != null) {
                throw new IllegalStateException("ValidValuesResolver for option '"
                        + option.getName() + "' returned unsupported type: "
                        + item.getClass().getName());
            }
        }
        return result;
    }

    private static ApplicationListItemResource toResource(be.tallenex.vaadincommon.core.data.ApplicationListItem entity) {
        var r = new ApplicationListItemResource();
        r.setId(entity.getId());
        // The entity's value becomes the resource code, and its displayOrder becomes the item
        // rank. The list id is null when the entity has no list.
        r.setCode(entity.getValue());
        r.setItemRank(entity.getDisplayOrder());
        r.setListId(entity.getList() != null ? entity.getList().getId() : null);
        return r;
    }

    // ======== ENTITY ========

    private static ComboBox<ListBoxItem> buildEntitySingle(ConfigOption option, Long accountId) {
        // Resolver results are used directly as ListBoxItem without a type check.
        List<ListBoxItem> items = option.getValidValuesResolver() != null
                ? option.getValidValuesResolver().getValues(accountId)
                : List.of();
        ComboBox<ListBoxItem> combo = new ComboBox<>();
        combo.setItems(items);
        combo.setItemLabelGenerator(ListBoxItem::getCaption);
        combo.setClearButtonVisible(true);
        return combo;
    }

    private static MultiSelectComboBox<ListBoxItem> buildEntityMulti(ConfigOption option, Long accountId) {
        List<ListBoxItem> items = option.getValidValuesResolver() != null
                ? option.getValidValuesResolver().getValues(accountId)
                : List.of();
        MultiSelectComboBox<ListBoxItem> combo = new MultiSelectComboBox<>();
        combo.setItems(items);
        combo.setItemLabelGenerator(ListBoxItem::getCaption);
        return combo;
    }

    // ======== Application (set field value from String) ========

    /**
     * Sets the field's native value from a canonical String. A {@code null} value clears the field
     * (resets a boolean checkbox to {@code false}). For APPLICATION_LIST_ITEM / ENTITY the String is
     * parsed as a comma-separated list of entity IDs and matched against the option's items; for the
     * multi variants this selects every matching item, for the single variants it picks the first.
     */
    public static void applyStringValue(ConfigOption option,
                                        AbstractField<?, ?> field,
                                        String value,
                                        Long accountId) {
        String dataType = option.getDataType();

        // Null clears the field. The checkbox is then set explicitly to false so it ends up
        // unchecked.
        if (value == null) {
            ((HasValue<?, ?>) field).clear();
            if ("BOOLEAN".equals(dataType)) {
                ((Checkbox) field).setValue(false);
            }
            return;
        }

        if ("STRING".equals(dataType)) {
            // TextField is HasValue<?, String>; ComboBox<String> is HasValue<?, String> too.
            ((HasValue<?, String>) field).setValue(value);
            return;
        }

        if ("BOOLEAN".equals(dataType)) {
            ((Checkbox) field).setValue(StringUtils.equalsIgnoreCase(value, "true"));
            return;
        }

        if ("INTEGER".equals(dataType)) {
            ((IntegerField) field).setValue(NumberUtils.isCreatable(value) ? Integer.parseInt(value) : null);
            return;
        }

        if ("DOUBLE".equals(dataType)) {
            ((DecimalField) field).setValue(NumberUtils.isCreatable(value) ? new BigDecimal(value) : null);
            return;
        }

        if ("TIME".equals(dataType)) {
            ((TimePicker) field).setValue(parseLocalTime(value));
            return;
        }

        boolean multi = option.getDataCount() == null || option.getDataCount() > 1;
        // For example, "3, 7,,x" gives {3, 7}. Blank and non-numeric parts are dropped.
        Set<Long> ids = parseLongIds(value);

        if ("APPLICATION_LIST_ITEM".equals(dataType)) {
            // Items are fetched from the resolver again on every apply.
            List<ApplicationListItemResource> all = resolveApplicationListItems(option, accountId);
            if (multi) {
                Set<ApplicationListItemResource> selection = all.stream()
                        .filter(i -> i.getId() != null && ids.contains(i.getId()))
                        .collect(Collectors.toCollection(HashSet::new));
                @SuppressWarnings("unchecked")
                var combo = (MultiSelectComboBox<ApplicationListItemResource>) field;
                combo.setValue(selection);
            } else {
                // Picks the first item in resolver order whose id is in the set. With "7,3" and
                // item 3 listed first, item 3 is chosen.
                ApplicationListItemResource picked = all.stream()
                        .filter(i -> i.getId() != null && ids.contains(i.getId()))
                        .findFirst().orElse(null);
                @SuppressWarnings("unchecked")
                var combo = (ComboBox<ApplicationListItemResource>) field;
                combo.setValue(picked);
            }
            return;
        }

        if ("ENTITY".equals(dataType)) {
            List<ListBoxItem> all = option.getValidValuesResolver() != null
                    ? option.getValidValuesResolver().getValues(accountId)
                    : List.of();
            if (multi) {
                Set<ListBoxItem> selection = all.stream()
                        .filter(i -> i.getId() != null && ids.contains(i.getId()))
                        .collect(Collectors.toCollection(HashSet::new));
                @SuppressWarnings("unchecked")
                var combo = (MultiSelectComboBox<ListBoxItem>) field;
                combo.setValue(selection);
            } else {
                ListBoxItem picked = all.stream()
                        .filter(i -> i.getId() != null && ids.contains(i.getId()))
                        .findFirst().orElse(null);
                @SuppressWarnings("unchecked")
                var combo = (ComboBox<ListBoxItem>) field;
                combo.setValue(picked);
            }
        }
    }

    // ======== Read back (native -> String) ========

    /**
     * Returns the canonical String representation of the field's current value. Returns {@code null}
     * for a blank STRING, for an empty multi-value selection, or for a missing selection.
     *
     * <p>For APPLICATION_LIST_ITEM / ENTITY, the result is a comma-separated list of entity IDs:
     * single-select fields return one ID (or {@code null} when there is none), multi-select fields
     * return a comma-joined ID list.
     */
    public static String readAsString(ConfigOption option, AbstractField<?, ?> field) {
        String dataType = option.getDataType();
        Object raw = ((HasValue<?, ?>) field).getValue();

        if ("STRING".equals(dataType)) {
            // Blank text is stored as null, never as an empty or whitespace string.
            return StringUtils.isBlank((String) raw) ? null : (String) raw;
        }

        if ("BOOLEAN".equals(dataType)) {
            Boolean value = (Boolean) raw;
            // BOOLEAN never reads back as null; an unset value becomes "false".
            return value != null && value ? "true" : "false";
        }

        if ("INTEGER".equals(dataType)) {
            return raw == null ? null : raw.toString();
        }

        if ("DOUBLE".equals(dataType)) {
            // toPlainString avoids exponent notation. For example, 1E+3 reads back as "1000",
            // which BigDecimal parses again in applyStringValue.
            return raw == null ? null : ((BigDecimal) raw).toPlainString();
        }

        if ("TIME".equals(dataType)) {
            // The ISO form (e.g. "09:30") round-trips through parseLocalTime.
            return raw == null ? null : ((LocalTime) raw).toString();
        }

        if ("APPLICATION_LIST_ITEM".equals(dataType)
                || "ENTITY".equals(dataType)) {
            if (raw == null) return null;
            // Multi-select fields hold a collection. The join follows its iteration order, not the
            // order the user selected items.
            if (raw instanceof Collection<?>) {
                // Multi-select: the selection is stored as a comma-joined id list.
                @SuppressWarnings("unchecked")
                Collection<Object> col = (Collection<Object>) raw;
                if (col.isEmpty()) return null;
                return col.stream()
                        .map(ConfigOptionControlFactory::idOf)
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.joining(","));
            }
            String id = idOf(raw);
            return StringUtils.isBlank(id) ? null : id;
        }

        throw new IllegalStateException("Unsupported config option dataType: " + dataType);
    }

    private static String idOf(Object item) {
        if (item instanceof ApplicationListItemResource r) {
            return r.getId() != null ? r.getId().toString() : null;
        }
        if (item instanceof ListBoxItem l) {
            return l.getId() != null ? l.getId().toString() : null;
        }
        // Unknown item types produce no id and read back as no selection.
        return null;
    }

    private static Set<Long> parseLongIds(String value) {
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .filter(NumberUtils::isCreatable)
                .map(Long::parseLong)
                .collect(Collectors.toCollection(HashSet::new));
    }

    private static LocalTime parseLocalTime(String value) {
        if (StringUtils.isBlank(value)) return null;
        try {
            return LocalTime.parse(value);
        } catch (Exception e) {
            return null;
        }
    }
}
