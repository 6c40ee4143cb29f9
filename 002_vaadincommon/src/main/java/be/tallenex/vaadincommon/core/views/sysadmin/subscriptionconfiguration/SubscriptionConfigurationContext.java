/*
 * Keeps one subscription configuration per Vaadin session, shared by whatever views in that
 * session read or replace it.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration;

import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;

import com.vaadin.flow.spring.annotation.VaadinSessionScope;

import org.springframework.stereotype.Component;

/**
 * Session-scoped service to hold the currently selected subscription configuration.
 */
@Component
@VaadinSessionScope
public class SubscriptionConfigurationContext {

    /**
     * Starts as null and stays null until a non-null value is set.
     */
    private SubscriptionConfiguration currentConfiguration;

    public SubscriptionConfiguration getCurrentConfiguration() {
        return currentConfiguration;
    }

    public void setCurrentConfiguration(final SubscriptionConfiguration configuration) {
        // Passing null here has the same effect as clear().
        this.currentConfiguration = configuration;
    }

    public void clear() {
        this.currentConfiguration = null;
    }

    public boolean hasConfiguration() {
        // This is false both before any set and after clear().
        return currentConfiguration != null;
    }
}
