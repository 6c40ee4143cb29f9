/*
 * Assembles a ConfigCategory through chained calls that each return this builder, then copies the
 * collected values onto a new category in build(). Options added one at a time take the section
 * most recently given to section(...) when they have none of their own, so section calls must come
 * before the options they should cover. build() also sets the new category on every collected
 * option, which changes those option objects in place.
 */
package be.tallenex.vaadincommon.core.config.configoptions.builder;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigCategory;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigDependency;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigOption;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConfigCategoryBuilder implements Serializable {

    private String name;
    private String nameI18nKey;
    private ConfigCategory parentCategory;
    private List<ConfigOption> configOptions;
    private String feature;
    private ConfigDependency dependency;
    private String hiddenReason;
    /**
     * Stays null until section(...) is called, so options added before the first section call keep
     * a null section.
     */
    private ConfigSection currentSection;

    public ConfigCategoryBuilder name(String name) {
        this.name = name;
        return this;
    }

    public ConfigCategoryBuilder nameI18nKey(String nameI18nKey) {
        this.nameI18nKey = nameI18nKey;
        return this;
    }

    public ConfigCategoryBuilder parentCategory(ConfigCategory parentCategory) {
        this.parentCategory = parentCategory;
        return this;
    }

    /**
     * The list is created on first add; if configOptions(...) supplied a list earlier, that
     * caller's list object is appended to in place.
     */
    public ConfigCategoryBuilder addConfigOption(ConfigOption configOption) {
        if (configOptions == null) {
            configOptions = new ArrayList<>();
        }
        // Options without an explicit section fall under the most recently set section
        if (configOption.getSection() == null) {
            // The option object itself is changed. For example, section(A), addConfigOption(o1),
            // section(B), addConfigOption(o2) leaves o1 in A and o2 in B, while an option that
            // already had section C keeps C.
            configOption.setSection(currentSection);
        }
        configOptions.add(configOption);
        return this;
    }

    public ConfigCategoryBuilder section(ConfigSection section) {
        this.currentSection = section;
        return this;
    }

    /**
     * Replaces the whole list and drops options added before it; options in this list never
     * receive currentSection, because only addConfigOption applies it.
     */
    public ConfigCategoryBuilder configOptions(List<ConfigOption> configOptions) {
        this.configOptions = configOptions;
        return this;
    }

    public ConfigCategoryBuilder feature(String feature) {
        this.feature = feature;
        return this;
    }

    public ConfigCategoryBuilder dependency(ConfigDependency dependency) {
        this.dependency = dependency;
        return this;
    }

    /**
     * Each of these dependency methods overwrites the single dependency field, so the last call
     * wins; alternatives have to be combined inside one dependsOnAny call.
     */
    public ConfigCategoryBuilder dependsOn(String optionName, String... acceptedValues) {
        this.dependency = ConfigDependency.of(optionName, acceptedValues);
        return this;
    }

    public ConfigCategoryBuilder dependsOnAny(ConfigDependency... alternatives) {
        this.dependency = ConfigDependency.anyOf(alternatives);
        return this;
    }

    public ConfigCategoryBuilder dependsOnAnyTrue(String... booleanOptionNames) {
        this.dependency = ConfigDependency.anyTrue(booleanOptionNames);
        return this;
    }

    /**
     * A null, empty or whitespace-only reason throws IllegalArgumentException, while
     * hiddenReason(...) below stores any value unchecked, null included.
     */
    public ConfigCategoryBuilder hidden(String reason) {
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("hidden(...) requires a non-blank reason");
        }
        this.hiddenReason = reason;
        return this;
    }

    public ConfigCategoryBuilder hiddenReason(String hiddenReason) {
        this.hiddenReason = hiddenReason;
        return this;
    }

    /**
     * The builder is not reset, so two build() calls give two categories that share one option
     * list, and each option's category ends up pointing at the last one built.
     */
    public ConfigCategory build() {
        ConfigCategory category = new ConfigCategory();
        category.setName(name);
        category.setNameI18nKey(nameI18nKey);
        category.setParentCategory(parentCategory);
        category.setFeature(feature);
        category.setDependency(dependency);
        category.setHiddenReason(hiddenReason);
        category.setConfigOptions(configOptions);

        // A builder that never received options passes null to setConfigOptions and skips the
        // back-link loop.
        if (configOptions != null) {
            for (ConfigOption configOption : configOptions) {
                configOption.setCategory(category);
            }
        }

        return category;
    }
}
