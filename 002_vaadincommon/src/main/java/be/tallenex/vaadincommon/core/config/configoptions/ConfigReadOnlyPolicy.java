package be.tallenex.vaadincommon.core.config.configoptions;

import be.tallenex.vaadincommon.core.data.Account;

public interface ConfigReadOnlyPolicy {
    /**
     * A translation key, not display text.
     */
    String DEFAULT_REASON_KEY = "config.main-system-controlled";

    boolean isReadOnly(ConfigOption option, Account account);

    /**
     * Translation key explaining why the option is read-only. Defaults to
     * {@link #DEFAULT_REASON_KEY}.
     */
    default String readOnlyReasonKey(ConfigOption option, Account account) {
        return DEFAULT_REASON_KEY;
    }

    /**
     * Whether the given value may be written for the option.
     *
     * <p>The default allows the write whenever the option is not read-only.
     *
     * @param option    the config option being written
     * @param account   the account performing the write
     * @param newValue  the value being written
     * @return {@code true} if the write may proceed; {@code false} to reject
     */
    default boolean allowsWrite(ConfigOption option, Account account, String newValue) {
        // Overriding only isReadOnly also changes this result. Override this method to accept or
        // reject particular values.
        return !isReadOnly(option, account);
    }
}
