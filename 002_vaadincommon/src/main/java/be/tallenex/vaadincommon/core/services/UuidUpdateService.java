package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.AbstractEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Table;
import jakarta.transaction.Transactional;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

/**
 * Service to update UUIDs for all entities dynamically.
 *
 * This service scans for entities in the specified package, then updates all records
 * without a UUID so they get one.
 */
@Service
public class UuidUpdateService implements ApplicationRunner {

    /**
     * This is off by default, so startup leaves every row untouched unless the property is true.
     */
    @Value("${uuid-update.enabled:false}")
    private boolean enabled;

    @Value("${uuid-update.data-package:}")
    private String dataPackage;

    @PersistenceContext
    private EntityManager entityManager;

    @Transactional
    @Override
    public void run(ApplicationArguments applicationArguments) {
        if (enabled) {
            updateUuidsForAllEntities();
        }
    }

    /**
     * Entry point to update UUIDs for all entities found in the configured data package.
     */
    public void updateUuidsForAllEntities() {
        Set<Class<? extends AbstractEntity>> entityClasses = getAllEntities();

        // When the scan finds no entity classes, the runner throws and application startup fails
        // instead of doing nothing.
        if (entityClasses.isEmpty()) {
            throw new RuntimeException("No entities found in package '" + dataPackage + "'.");
        }

        for (Class<? extends AbstractEntity> entityClass : entityClasses) {
            updateUuidForEntity(entityClass);
        }
    }

    /**
     * Update the UUID for a specific entity class.
     *
     * @param entityClass The entity class to process.
     */
    @Transactional
    public void updateUuidForEntity(Class<? extends AbstractEntity> entityClass) {
        String tableName = getTableName(entityClass);
        String uuidColumn = "uuid";

        if (uuidColumn == null) {
            return;
        }

        // Only rows with a null or empty uuid get one, so existing UUIDs are kept and a second run
        // updates 0 records. This relies on the database providing a UUID() function.
        String sql = "UPDATE " + tableName +
                " SET " + uuidColumn + " = UUID() " +
                "WHERE " + uuidColumn + " IS NULL OR " + uuidColumn + " = '';";
        final int updates = entityManager.createNativeQuery(sql).executeUpdate();
        System.out.println("Updated UUIDs for table: " + tableName + " (" + updates + " records updated)");
    }


    /**
     * Utility to find all entity classes in the specified package.
     *
     * @return A set of all entity classes.
     */
    private Set<Class<? extends AbstractEntity>> getAllEntities() {
        Reflections reflections = new Reflections(dataPackage, new Scanner[0]);
        // Only mapped entities have a table; a @MappedSuperclass such as MigratableEntity has none.
        return reflections.getSubTypesOf(AbstractEntity.class).stream()
                .filter(entityClass -> entityClass.isAnnotationPresent(Entity.class))
                .collect(Collectors.toSet());
    }



    /**
     * Utility to get the table name of the entity class.
     *
     * @param entityClass The entity class.
     * @return The table name.
     */
    private String getTableName(Class<?> entityClass) {
        Table table = entityClass.getAnnotation(Table.class);
        // The @Table name is used when set, otherwise the simple class name in snake case, as
        // Hibernate names it: an unannotated class AccountUser gives table "account_user".
        return (table != null && !table.name().isEmpty()) ? table.name()
                : entityClass.getSimpleName().replaceAll("(\\p{Ll})(\\p{Lu})(?=\\p{Ll})", "$1_$2").toLowerCase(Locale.ROOT);
    }
}
