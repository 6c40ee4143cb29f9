package be.tallenex.vaadincommon.core.config.configoptions;

import be.tallenex.vaadincommon.core.data.Account;

import java.io.Serializable;

/**
 * Because the type is Serializable, subclass state must be serializable too.
 */
public abstract class ConfigOptionChangedListener implements Serializable {

    /**
     * Both keys stay null when the no-argument constructor is used.
     */
    private String promptTitleKey;
    private String promptTextKey;

    protected ConfigOptionChangedListener() {
        // for clients that do not require a prompt to proceed on change
    }

    public ConfigOptionChangedListener(String promptTitleKey, String promptTextKey) {
        this.promptTitleKey = promptTitleKey;
        this.promptTextKey = promptTextKey;
    }

    public String getPromptTitleKey() {
        return promptTitleKey;
    }

    public String getPromptTextKey() {
        return promptTextKey;
    }

    /**
     * reacts to a value change of a ConfigOption.
     *
     * @param configOption the config option changed
     * @param account      the account the change applies to
     */
    public abstract void onChange(ConfigOption configOption, Account account);
}
