package be.tallenex.vaadincommon.core.config.configoptions;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public interface ConfigConfiguration {
    ConfigOptionScopeEntityMap getConfigOptionScopeEntityMap();

    HashMap<String, ConfigOption> getConfigOptions();

    /**
     * Additional dependencies keyed by target option name. Defaults to an empty map.
     */
    default Map<String, ConfigDependency> getApplicationListDependencies() {
        return Map.of();
    }

    /**
     * Additional application-list visibility predicates keyed by option name.
     * Defaults to an empty map.
     */
    default Map<String, Predicate<ContextProperties>> getApplicationListVisibilityRules() {
        return Map.of();
    }
}
