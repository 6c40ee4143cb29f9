package be.tallenex.vaadincommon.core.config.configoptions;

/**
 * Posted on the {@link ConfigurationEventBus} after a config option is persisted.
 */
public record ConfigurationPersistedEvent(
        ConfigOption option,
        String scope,
        String entityType,
        Long entityId,
        String newValue,
        boolean reset) {
}
