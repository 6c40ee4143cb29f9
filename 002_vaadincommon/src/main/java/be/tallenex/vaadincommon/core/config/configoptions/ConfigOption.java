/*
 * A mutable bean with one getter and one setter per field, each storing or returning the field as
 * is. Lists and collaborators such as the resolver, control provider, validator and listeners are
 * therefore shared references. Unset reference fields are null, and the two booleans start as
 * false. The one derived member is isSystemAdminOnly, worked out from accessRoles on every call.
 * Scopes, data type and control type are plain strings, and nothing here checks them.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import be.tallenex.vaadincommon.core.data.ListBoxItem;

import java.io.Serializable;
import java.util.List;

/**
 * One configuration option: its name and texts, the scopes it can be set on, its data type and
 * valid values, default, control, validation, access, licence feature, section, dependency and the
 * category it belongs to. Built with ConfigOptionBuilder; ConfigCategoryBuilder sets the category.
 */
public class ConfigOption implements Serializable {
    private String name;
    private String nameI18nKey;
    /**
     * An upward link only; no list of child options is kept.
     */
    private ConfigOption parentOption;
    /**
     * Plain strings, with no check here that they are known scope names.
     */
    private List<String> scopes;
    private String description;
    private String descriptionI18nKey;
    private String dataType;
    private Integer dataCount;
    /**
     * Allowed values can come from this fixed list or from the resolver below, which yields
     * ListBoxItem entries. Nothing here chooses between the two when both are set.
     */
    private List<String> validValues;
    private ValidValuesResolver<ListBoxItem> validValuesResolver;
    private ConfigControlProvider controlProvider;
    private ConfigValueValidator validator;
    private String controlType;
    /**
     * Held as text whatever dataType says; any conversion is left to the caller.
     */
    private String defaultValue;
    private List<String> accessRoles;
    /**
     * Both flags are false unless a setter changes them.
     */
    private boolean readOnly;
    private boolean mainSystemControlled;
    private String feature;
    /**
     * Both values are only stored here; the code that applies them depends on the licence feature
     * state.
     */
    private String featureNotAvailableValue;
    private String featureAvailableValue;
    /**
     * Null until set, so code that loops over it has to handle null.
     */
    private List<ConfigOptionChangedListener> configOptionChangedListeners;
    private ConfigSection section;
    private ConfigDependency dependency;
    private String hiddenReason;
    /**
     * Back link to the owning category. It is separate from that category's option list, so both
     * have to be set for them to agree.
     */
    private ConfigCategory category;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameI18nKey() {
        return nameI18nKey;
    }

    public void setNameI18nKey(String nameI18nKey) {
        this.nameI18nKey = nameI18nKey;
    }

    public ConfigOption getParentOption() {
        return parentOption;
    }

    public void setParentOption(ConfigOption parentOption) {
        this.parentOption = parentOption;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionI18nKey() {
        return descriptionI18nKey;
    }

    public void setDescriptionI18nKey(String descriptionI18nKey) {
        this.descriptionI18nKey = descriptionI18nKey;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Integer getDataCount() {
        return dataCount;
    }

    public void setDataCount(Integer dataCount) {
        this.dataCount = dataCount;
    }

    public List<String> getValidValues() {
        return validValues;
    }

    public void setValidValues(List<String> validValues) {
        this.validValues = validValues;
    }

    public ValidValuesResolver<ListBoxItem> getValidValuesResolver() {
        return validValuesResolver;
    }

    public void setValidValuesResolver(ValidValuesResolver<ListBoxItem> validValuesResolver) {
        this.validValuesResolver = validValuesResolver;
    }

    public ConfigControlProvider getControlProvider() {
        return controlProvider;
    }

    public void setControlProvider(ConfigControlProvider controlProvider) {
        this.controlProvider = controlProvider;
    }

    public ConfigValueValidator getValidator() {
        return validator;
    }

    public void setValidator(ConfigValueValidator validator) {
        this.validator = validator;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<String> getAccessRoles() {
        return accessRoles;
    }

    public void setAccessRoles(List<String> accessRoles) {
        this.accessRoles = accessRoles;
    }

    /**
     * True when SYSTEM_ADMIN is the only role given access to the option.
     */
    public boolean isSystemAdminOnly() {
        // Null or empty roles give false, whereas allMatch alone would return true on an empty
        // stream. ["SYSTEM_ADMIN", "SYSTEM_ADMIN"] gives true; ["SYSTEM_ADMIN", "USER"] gives
        // false because USER fails the match.
        return accessRoles != null && !accessRoles.isEmpty() && accessRoles.stream().allMatch("SYSTEM_ADMIN"::equals);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isMainSystemControlled() {
        return mainSystemControlled;
    }

    public void setMainSystemControlled(boolean mainSystemControlled) {
        this.mainSystemControlled = mainSystemControlled;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getFeatureNotAvailableValue() {
        return featureNotAvailableValue;
    }

    public void setFeatureNotAvailableValue(String featureNotAvailableValue) {
        this.featureNotAvailableValue = featureNotAvailableValue;
    }

    public String getFeatureAvailableValue() {
        return featureAvailableValue;
    }

    public void setFeatureAvailableValue(String featureAvailableValue) {
        this.featureAvailableValue = featureAvailableValue;
    }

    public List<ConfigOptionChangedListener> getConfigOptionChangedListeners() {
        return configOptionChangedListeners;
    }

    /**
     * Stores the list reference as given; listeners added to it later are seen through the getter.
     */
    public void setConfigOptionChangedListeners(List<ConfigOptionChangedListener> configOptionChangedListeners) {
        this.configOptionChangedListeners = configOptionChangedListeners;
    }

    public ConfigSection getSection() {
        return section;
    }

    public void setSection(ConfigSection section) {
        this.section = section;
    }

    public ConfigDependency getDependency() {
        return dependency;
    }

    public void setDependency(ConfigDependency dependency) {
        this.dependency = dependency;
    }

    public String getHiddenReason() {
        return hiddenReason;
    }

    public void setHiddenReason(String hiddenReason) {
        this.hiddenReason = hiddenReason;
    }

    public ConfigCategory getCategory() {
        return category;
    }

    /**
     * Sets the link only; it does not add this option to the category's option list.
     */
    public void setCategory(ConfigCategory category) {
        this.category = category;
    }
}
