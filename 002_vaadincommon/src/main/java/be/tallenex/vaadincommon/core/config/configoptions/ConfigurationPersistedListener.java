/*
 * Callback the event bus invokes after a config option is persisted.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

@FunctionalInterface
public interface ConfigurationPersistedListener {
    void onConfigurationPersisted(ConfigurationPersistedEvent event);
}
