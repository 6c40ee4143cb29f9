package be.tallenex.vaadincommon.core.config.configoptions;

import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.data.Account;

import java.util.List;
import java.util.Map;

/**
 * Rendering context for the configuration system.
 *
 * @param contextAccount          the contextual Account
 * @param entities                preloaded entities by key
 * @param alternateEntitiesPerScope alternate entities per scope
 */
public record ConfigurationContext(
        Account contextAccount,
        Map<String, AbstractEntity> entities,
        Map<String, List<AbstractEntity>> alternateEntitiesPerScope) {

    public ConfigurationContext {
        // Immutable copies: later changes to the caller's maps do not show here, and null keys or
        // values throw. The inner lists are not copied.
        entities = entities != null ? Map.copyOf(entities) : Map.of();
        alternateEntitiesPerScope = alternateEntitiesPerScope != null
                ? Map.copyOf(alternateEntitiesPerScope) : Map.of();
    }

    /**
     * A context without alternate entities.
     */
    public ConfigurationContext(Account contextAccount, Map<String, AbstractEntity> entities) {
        this(contextAccount, entities, Map.of());
    }

    /**
     * @return the alternate entities for a scope, or an empty list when there are none
     */
    public List<AbstractEntity> alternateEntities(String scope) {
        // An unknown scope gives an empty list, never null.
        return alternateEntitiesPerScope.getOrDefault(scope, List.of());
    }
}
