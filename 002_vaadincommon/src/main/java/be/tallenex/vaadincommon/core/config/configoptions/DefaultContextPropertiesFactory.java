/*
 * Default factory that wraps the given map in a plain ContextProperties, keeping the same map
 * reference.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import java.util.Map;

public class DefaultContextPropertiesFactory implements ContextPropertiesFactory {

    @Override
    public ContextProperties createContextProperties(Map<String, Object> properties) {
        return new ContextProperties(properties);
    }
}
