/*
 * Holds listeners for persisted configuration and calls each one synchronously on the firing
 * thread, in registration order. A listener that throws stops the rest.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import com.vaadin.flow.shared.Registration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationEventBus {

    /**
     * Copy-on-write lets fire iterate while registrations change at the same time.
     */
    private final List<ConfigurationPersistedListener> listeners = new CopyOnWriteArrayList<>();

    public Registration addListener(ConfigurationPersistedListener listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    public void fire(ConfigurationPersistedEvent event) {
        for (ConfigurationPersistedListener listener : listeners) {
            listener.onConfigurationPersisted(event);
        }
    }
}
