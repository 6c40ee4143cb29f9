/*
 * Chains the name and i18n key of a section and copies both onto a new ConfigSection in build();
 * neither value is checked, so unset fields reach the section as null.
 */
package be.tallenex.vaadincommon.core.config.configoptions.builder;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigSection;

import java.io.Serializable;

public class ConfigSectionBuilder implements Serializable {

    private String name;
    private String nameI18nKey;

    public ConfigSectionBuilder name(String name) {
        this.name = name;
        return this;
    }

    public ConfigSectionBuilder nameI18nKey(String nameI18nKey) {
        this.nameI18nKey = nameI18nKey;
        return this;
    }

    /**
     * Each call makes a new ConfigSection, so two builds produce distinct objects even with equal
     * names.
     */
    public ConfigSection build() {
        ConfigSection section = new ConfigSection();
        section.setName(name);
        section.setNameI18nKey(nameI18nKey);
        return section;
    }
}
