/*
 * A plain mutable holder: each setter stores the value as given and each getter returns it, so the
 * parent and the options list are shared references, not copies. Any field never set stays null.
 * Nothing in this class links an option back to its category.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import java.io.Serializable;
import java.util.List;

/**
 * A named group of configuration options, optionally under a parent category, tied to a licence
 * feature or to a dependency, or hidden with a reason. Built with ConfigCategoryBuilder.
 */
public class ConfigCategory implements Serializable {
    private String name;
    private String nameI18nKey;
    /**
     * An upward link only. No child categories are tracked here, so walking down the tree needs
     * another source.
     */
    private ConfigCategory parentCategory;
    private String feature;
    private ConfigDependency dependency;
    private String hiddenReason;
    /**
     * Kept as the caller handed it over, so later changes to that list show up in this category.
     */
    private List<ConfigOption> configOptions;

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

    public ConfigCategory getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(ConfigCategory parentCategory) {
        this.parentCategory = parentCategory;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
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

    public List<ConfigOption> getConfigOptions() {
        return configOptions;
    }

    public void setConfigOptions(List<ConfigOption> configOptions) {
        // Does not call setCategory on the options, so each option's back link has to be set
        // separately.
        this.configOptions = configOptions;
    }
}
