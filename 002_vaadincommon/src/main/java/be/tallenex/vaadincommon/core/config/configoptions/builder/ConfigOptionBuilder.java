/*
 * Collects the settings of one ConfigOption through chained calls and copies every field unchanged
 * onto a new ConfigOption in build(). Each list field can be filled item by item, with the list
 * created on the first add, or replaced whole by its plural setter. No check runs at build time,
 * and hidden(...) is the only method here that validates its argument. When the built option is
 * passed to ConfigCategoryBuilder.addConfigOption, a null section is filled from that builder's
 * current section, and its build() sets the option's category.
 */
package be.tallenex.vaadincommon.core.config.configoptions.builder;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigControlProvider;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigDependency;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigOption;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigOptionChangedListener;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigSection;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigValueValidator;
import be.tallenex.vaadincommon.core.config.configoptions.ValidValuesResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConfigOptionBuilder implements Serializable {

    private String name;
    private String nameI18nKey;
    private ConfigOption parentOption;
    private List<String> scopes;
    private String description;
    private String descriptionI18nKey;
    private String dataType;
    /**
     * A boxed Integer, so it stays null when dataCount(...) is never called and build passes that
     * null on.
     */
    private Integer dataCount;
    private List<String> validValues;
    /**
     * The fixed list and the resolver are stored independently; setting one does not clear the
     * other, and build copies both.
     */
    private ValidValuesResolver validValuesResolver;
    private ConfigControlProvider controlProvider;
    private ConfigValueValidator validator;
    private String controlType;
    private String defaultValue;
    private List<String> accessRoles;
    /**
     * Both flags start false and stay false unless their setters are called.
     */
    private boolean readOnly;
    private boolean mainSystemControlled;
    /**
     * Only addChangeListener fills this list, and no method replaces or clears it; it is null when
     * no listener was added.
     */
    private List<ConfigOptionChangedListener> configOptionChangedListeners;
    private String feature;
    private String featureNotAvailableValue;
    private String featureAvailableValue;
    /**
     * A null section here lets ConfigCategoryBuilder assign its current section later.
     */
    private ConfigSection section;
    private ConfigDependency dependency;
    /**
     * Only hidden(...) writes this field, so once set it is never blank, and no method in this
     * builder clears it again.
     */
    private String hiddenReason;

    public ConfigOptionBuilder name(String name) {
        this.name = name;
        return this;
    }

    public ConfigOptionBuilder nameI18nKey(String nameI18nKey) {
        this.nameI18nKey = nameI18nKey;
        return this;
    }

    public ConfigOptionBuilder parentOption(ConfigOption parentOption) {
        this.parentOption = parentOption;
        return this;
    }

    /**
     * After scopes(list), addScope appends into that caller's list in place; after scopes(null),
     * the next addScope starts a fresh list.
     */
    public ConfigOptionBuilder addScope(String scope) {
        if (this.scopes == null) {
            this.scopes = new ArrayList<>();
        }
        this.scopes.add(scope);
        return this;
    }

    /**
     * Discards every scope added earlier through addScope.
     */
    public ConfigOptionBuilder scopes(List<String> scopes) {
        this.scopes = scopes;
        return this;
    }

    public ConfigOptionBuilder description(String description) {
        this.description = description;
        return this;
    }

    public ConfigOptionBuilder descriptionI18nKey(String descriptionI18nKey) {
        this.descriptionI18nKey = descriptionI18nKey;
        return this;
    }

    public ConfigOptionBuilder dataType(String dataType) {
        this.dataType = dataType;
        return this;
    }

    public ConfigOptionBuilder dataCount(Integer dataCount) {
        this.dataCount = dataCount;
        return this;
    }

    /**
     * Follows the same create-on-first-add pattern as addScope; validValues(...) afterwards
     * replaces the accumulated values.
     */
    public ConfigOptionBuilder addValidValue(String validValue) {
        if (this.validValues == null) {
            this.validValues = new ArrayList<>();
        }
        this.validValues.add(validValue);
        return this;
    }

    public ConfigOptionBuilder validValues(List<String> validValues) {
        this.validValues = validValues;
        return this;
    }

    public ConfigOptionBuilder validValuesResolver(ValidValuesResolver validValuesResolver) {
        this.validValuesResolver = validValuesResolver;
        return this;
    }

    public ConfigOptionBuilder controlProvider(ConfigControlProvider controlProvider) {
        this.controlProvider = controlProvider;
        return this;
    }

    public ConfigOptionBuilder validator(ConfigValueValidator validator) {
        this.validator = validator;
        return this;
    }

    public ConfigOptionBuilder controlType(String controlType) {
        this.controlType = controlType;
        return this;
    }

    public ConfigOptionBuilder defaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * An access role is appended as given, so adding the same role twice stores it twice.
     */
    public ConfigOptionBuilder addAccessRole(String accessRole) {
        if (this.accessRoles == null) {
            this.accessRoles = new ArrayList<>();
        }
        this.accessRoles.add(accessRole);
        return this;
    }

    public ConfigOptionBuilder accessRoles(List<String> accessRoles) {
        this.accessRoles = accessRoles;
        return this;
    }

    public ConfigOptionBuilder readOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public ConfigOptionBuilder mainSystemControlled(boolean mainSystemControlled) {
        this.mainSystemControlled = mainSystemControlled;
        return this;
    }

    public ConfigOptionBuilder featureNotAvailableValue(String featureNotAvailableValue) {
        this.featureNotAvailableValue = featureNotAvailableValue;
        return this;
    }

    public ConfigOptionBuilder featureAvailableValue(String featureAvailableValue) {
        this.featureAvailableValue = featureAvailableValue;
        return this;
    }

    public ConfigOptionBuilder feature(String feature) {
        this.feature = feature;
        return this;
    }

    public ConfigOptionBuilder section(ConfigSection section) {
        this.section = section;
        return this;
    }

    public ConfigOptionBuilder dependency(ConfigDependency dependency) {
        this.dependency = dependency;
        return this;
    }

    /**
     * Overwrites any dependency set earlier. The varargs may be empty, in which case
     * ConfigDependency.of receives an empty array of accepted values.
     */
    public ConfigOptionBuilder dependsOn(String optionName, String... acceptedValues) {
        this.dependency = ConfigDependency.of(optionName, acceptedValues);
        return this;
    }

    /**
     * The alternatives are given to ConfigDependency.anyOf in one call; a later dependsOn or
     * dependency(...) call replaces the combined condition.
     */
    public ConfigOptionBuilder dependsOnAny(ConfigDependency... alternatives) {
        this.dependency = ConfigDependency.anyOf(alternatives);
        return this;
    }

    /**
     * Also overwrites the dependency field, so it cannot be stacked with dependsOn on the same
     * builder.
     */
    public ConfigOptionBuilder dependsOnAnyTrue(String... booleanOptionNames) {
        this.dependency = ConfigDependency.anyTrue(booleanOptionNames);
        return this;
    }

    /**
     * Listeners are kept in the order they were added; duplicates are not filtered.
     */
    public ConfigOptionBuilder addChangeListener(ConfigOptionChangedListener configOptionChangedListener) {
        if (this.configOptionChangedListeners == null) {
            this.configOptionChangedListeners = new ArrayList<>();
        }
        this.configOptionChangedListeners.add(configOptionChangedListener);
        return this;
    }

    /**
     * A null, empty or whitespace-only reason throws IllegalArgumentException before anything is
     * stored.
     */
    public ConfigOptionBuilder hidden(String reason) {
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("hidden(...) requires a non-blank reason");
        }
        this.hiddenReason = reason;
        return this;
    }

    /**
     * The builder keeps its own list references after build, so further add calls on the same
     * builder keep appending to those same list objects.
     */
    public ConfigOption build() {
        ConfigOption instance = new ConfigOption();
        instance.setName(name);
        instance.setNameI18nKey(nameI18nKey);
        instance.setParentOption(parentOption);
        instance.setScopes(scopes);
        instance.setDescription(description);
        instance.setDescriptionI18nKey(descriptionI18nKey);
        instance.setDataType(dataType);
        instance.setDataCount(dataCount);
        instance.setValidValues(validValues);
        instance.setValidValuesResolver(validValuesResolver);
        instance.setControlProvider(controlProvider);
        instance.setValidator(validator);
        instance.setControlType(controlType);
        instance.setDefaultValue(defaultValue);
        instance.setAccessRoles(accessRoles);
        instance.setReadOnly(readOnly);
        instance.setMainSystemControlled(mainSystemControlled);
        instance.setFeature(feature);
        instance.setFeatureNotAvailableValue(featureNotAvailableValue);
        instance.setFeatureAvailableValue(featureAvailableValue);
        instance.setConfigOptionChangedListeners(configOptionChangedListeners);
        instance.setSection(section);
        instance.setDependency(dependency);
        instance.setHiddenReason(hiddenReason);
        return instance;
    }
}
