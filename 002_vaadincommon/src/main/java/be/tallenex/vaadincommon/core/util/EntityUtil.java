/*
 * Helpers for reading an entity's id and for widening a map of entities to a map of plain objects.
 */
package be.tallenex.vaadincommon.core.util;

import be.tallenex.vaadincommon.core.data.AbstractEntity;

import java.util.Map;
import java.util.stream.Collectors;

public class EntityUtil {
    public static Long getEntityId(Object targetObject) {
        if (targetObject == null) { 
            return null;
        }
        if (targetObject instanceof AbstractEntity) {
            return ((AbstractEntity)targetObject).getId();
        } else {
            // Only AbstractEntity instances are supported: null yields null and any other type
            // throws.
            throw new RuntimeException("Method parameter entity of type " + targetObject.getClass().getSimpleName() + " is not supported!");
        }
    }
    
    /**
     * Copies into a new map; Collectors.toMap throws on a null entity value.
     */
    public static Map<String, Object> convertPersistanceObjectsMapToObjectsMap(Map<String, AbstractEntity> entities) {
        return entities
            .entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
