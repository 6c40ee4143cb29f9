package be.tallenex.vaadincommon.core.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RelationshipMergeUtil {
    private static final Logger log = LoggerFactory.getLogger(RelationshipMergeUtil.class);

    /**
     * Generic method for merging OneToMany relationships with UI editing support.
     * 
     * @param existing       the existing collection managed by the entity (will be modified)
     * @param incoming       the incoming DTO list from UI
     * @param keyExtractor   function to extract a unique key from entities (e.g., businessKeyId)
     * @param dtoKeyExtractor function to extract a unique key from DTOs
     * @param updater        function to update an existing entity from DTO
     * @param creator        function to create a new entity from DTO
     */
    public <E, D, K> void mergeRelationships(
            Set<E> existing,
            List<D> incoming,
            Function<E, K> keyExtractor,
            Function<D, K> dtoKeyExtractor,
            BiConsumer<E, D> updater,
            Function<D, E> creator) {
        
        // Build maps for quick lookup
        Map<K, E> existingMap = existing.stream()
                .collect(Collectors.toMap(keyExtractor, e -> e));
        
        // A duplicate key in either collection makes toMap throw IllegalStateException before
        // existing is modified. Keys need consistent equals and hashCode.
        Map<K, D> incomingMap = incoming.stream()
                .collect(Collectors.toMap(dtoKeyExtractor, d -> d));
        
        // Step 1: Remove entities that are no longer in incoming
        Set<K> toRemove = new HashSet<>(existingMap.keySet());
        toRemove.removeAll(incomingMap.keySet());
        
        // Removal uses the entity's own equals and hashCode within the set.
        for (K key : toRemove) {
            E entityToRemove = existingMap.get(key);
            existing.remove(entityToRemove);
            log.debug("Removed relationship with key: {}", key);
        }
        
        // Step 2: Update existing entities and keep their IDs
        Set<K> toUpdate = new HashSet<>(existingMap.keySet());
        // Matched entities are updated in place, so the same instances and their IDs stay in the
        // set.
        toUpdate.retainAll(incomingMap.keySet());
        
        for (K key : toUpdate) {
            E entity = existingMap.get(key);
            D dto = incomingMap.get(key);
            updater.accept(entity, dto);
            log.debug("Updated relationship with key: {}", key);
        }
        
        // Step 3: Add new entities (no ID yet)
        Set<K> toAdd = new HashSet<>(incomingMap.keySet());
        toAdd.removeAll(existingMap.keySet());
        
        // New entities are created only for keys absent from existing. Set.add ignores one that
        // equals an element already present.
        for (K key : toAdd) {
            D dto = incomingMap.get(key);
            E newEntity = creator.apply(dto);
            existing.add(newEntity);
            log.debug("Added relationship with key: {}", key);
        }
    }
}
