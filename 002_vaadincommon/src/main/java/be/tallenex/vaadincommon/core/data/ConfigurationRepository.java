package be.tallenex.vaadincommon.core.data;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

/**
 * Spring Data JPA repository for Configuration rows. Most finders are derived from their method
 * names, so renaming a method changes its query. A row is system-level when both entityType and
 * entityId are null, and entity-bound otherwise. Finders that return Optional expect at most one
 * match and fail when several rows qualify. findByName matches system-level and entity-bound rows
 * alike, so a name used in both places needs findAllByName or one of the binding-specific finders
 * instead. holdsListItem only checks rows whose dataType is APPLICATION_LIST_ITEM. It strips
 * spaces from the stored value, wraps it in commas, and then looks for the item between two
 * commas. For example, a value of "a, b,c" becomes ",a,b,c,", which matches item "b" but not "ab",
 * because only whole entries match and never part of one. The value is cast to String before the
 * text functions run, so the test works on the column's text form.
 */
public interface ConfigurationRepository extends AbstractRepository<Configuration> {
    
    /**
     * Find a configuration by its legacy ID.
     * 
     * @param legacyId the legacy ID
     * @return the configuration with the specified legacy ID, or empty if not found
     */
    Optional<Configuration> findByLegacyId(String legacyId);
    
    /**
     * Find a configuration by its name.
     * 
     * @param name the configuration name (e.g., "DES_ROLE_ANON", "ACCOUNT_TYPE_ENTERPRISE")
     * @return the configuration with the specified name, or empty if not found
     */
    Optional<Configuration> findByName(String name);
    
    /**
     * Find all system-level configurations (no entity binding).
     * 
     * <p>System configurations are not bound to any specific entity (no entityType or entityId).
     * 
     * @return list of all system-level configurations
     */
    @Query("SELECT c FROM Configuration c WHERE c.entityType IS NULL AND c.entityId IS NULL")
    List<Configuration> findSystemConfigurations();
    
    /**
     * Find all configurations bound to a specific entity.
     * 
     * <p>Example usage:
     * <pre>
     * // Get all configurations for account ID 123
     * List&lt;Configuration&gt; configs = repository.findByEntityTypeAndEntityId("Account", 123L);
     * </pre>
     * 
     * @param entityType the name of the bound entity type
     * @param entityId the ID of the bound entity
     * @return list of configurations bound to the specified entity
     */
    List<Configuration> findByEntityTypeAndEntityId(String entityType, Long entityId);
    
    /**
     * Find all configurations by entity type (across all entity instances).
     * 
     * <p>This returns configurations for ALL entities of the specified type,
     * regardless of which specific entity they're bound to.
     * 
     * @param entityType the name of the bound entity type
     * @return list of all configurations bound to instances of the specified entity type
     */
    List<Configuration> findByEntityType(String entityType);
    
    /**
     * Find all configurations with a specific scope.
     * 
     * <p>Example usage:
     * <pre>
     * // Get all API configurations
     * List&lt;Configuration&gt; apiConfigs = repository.findByScope("API");
     * </pre>
     * 
     * @param scope the scope to filter by
     * @return list of configurations with the specified scope
     */
    List<Configuration> findByScope(String scope);
    
    /**
     * Find a configuration by name and entity binding.
     * 
     * <p>Example usage:
     * <pre>
     * // Get the "DES_ROLE_ANON" configuration for account ID 123
     * Optional&lt;Configuration&gt; config = repository.findByNameAndEntityTypeAndEntityId(
     *     "DES_ROLE_ANON", "Account", 123L);
     * </pre>
     * 
     * @param name the configuration name
     * @param entityType the name of the bound entity type
     * @param entityId the ID of the bound entity
     * @return the configuration with the specified name and binding, or empty if not found
     */
    Optional<Configuration> findByNameAndEntityTypeAndEntityId(String name, String entityType, Long entityId);

    /**
     * Find all configurations with the given name, both system-level and entity-bound.
     * 
     * @param name the configuration name
     * @return list of all configurations with the specified name (system-level and entity-bound)
     */
    List<Configuration> findAllByName(String name);
    
    /**
     * Find all system-level configurations with a specific scope.
     * 
     * @param scope the scope to filter by
     * @return list of system configurations with the specified scope
     */
    List<Configuration> findByScopeAndEntityTypeIsNullAndEntityIdIsNull(String scope);
    
    /**
     * Find all entity-bound configurations with a specific scope.
     * 
     * @param scope the scope to filter by
     * @param entityType the name of the bound entity type
     * @param entityId the ID of the bound entity
     * @return list of bound configurations with the specified scope
     */
    List<Configuration> findByScopeAndEntityTypeAndEntityId(String scope, String entityType, Long entityId);
    
    /**
     * Find all system-level configurations matching a specific name and scope.
     * 
     * @param name the configuration name
     * @param scope the configuration scope
     * @return list of matching system-level configurations
     */
    List<Configuration> findByNameAndScopeAndEntityTypeIsNullAndEntityIdIsNull(String name, String scope);
    
    /**
     * Find all entity-bound configurations matching specific name, scope, entity type and ID.
     * 
     * @param name the configuration name
     * @param scope the configuration scope
     * @param entityType the name of the bound entity type
     * @param entityId the ID of the bound entity
     * @return list of matching bound configurations
     */
    List<Configuration> findByNameAndScopeAndEntityTypeAndEntityId(String name, String scope, String entityType, Long entityId);

    /**
     * Return true if any APPLICATION_LIST_ITEM configuration still references the given
     * list item in its comma-separated {@code value} (spaces ignored).
     *
     * @param itemId the list item reference to look for
     * @return {@code true} if at least one configuration references the item
     */
    @Query(
        "SELECT COUNT(c) > 0 FROM Configuration c " +
        "WHERE c.dataType = 'APPLICATION_LIST_ITEM' " +
        "AND CONCAT(',', REPLACE(CAST(c.value AS String), ' ', ''), ',') LIKE CONCAT('%,', :itemId, ',%')")
    boolean holdsListItem(String itemId);
}
