/*
 * Builds a ContextProperties from a raw property map supplied by the caller.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import java.util.Map;

public interface ContextPropertiesFactory {
    ContextProperties createContextProperties(Map<String, Object> properties);
}
