package be.tallenex.vaadincommon.core.config.configoptions;

import java.io.Serializable;

/**
 * A titled group of options within a category. Built with ConfigSectionBuilder.
 */
public class ConfigSection implements Serializable {
    private String name;
    private String nameI18nKey;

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
}
