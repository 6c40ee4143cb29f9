package be.tallenex.vaadincommon.services;

import be.tallenex.vaadincommon.data.AbstractEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Table;
import jakarta.transaction.Transactional;

import java.util.Locale;
import java.util.Set;

import org.reflections.Reflections;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

/**
 * This can be used to add generated UUIDs to records that have this field set to null (new column added in JPA for example)
 * Possible to run it for all entities that extend {@link AbstractEntity}.
 * The package of the entities needs to be configured.
 */
@Service
public class UuidUpdateService implements ApplicationRunner {

	/**
	 * Both properties must be present or the bean fails to start. The update runs at startup only
	 * when enabled is true.
	 */
	@Value("${uuid-update.enabled}")
	private boolean enabled;

	@Value("${uuid-update.data-package}")
	private String dataPackage;

	@PersistenceContext
	private EntityManager entityManager;

	@Transactional
	public void run(ApplicationArguments args) {
		if (enabled) {
			updateUuidsForAllEntities();
		}
    }

	/**
	 * Throws when the package holds no AbstractEntity subclasses, so a wrong package fails loudly
	 * instead of updating nothing.
	 */
	public void updateUuidsForAllEntities() {
		Set<Class<? extends AbstractEntity>> entityClasses = getAllEntities();
		if (entityClasses.isEmpty()) {
			throw new RuntimeException("No entities found in package '" + dataPackage + "'.");
		}
		// Loop through all entities and fill in UUID
		for (Class<? extends AbstractEntity> entityClass : entityClasses) {
			updateUuidForEntity(entityClass);
		}
	}


	@Transactional
	public void updateUuidForEntity(Class<? extends AbstractEntity> entityClass) {
		String tableName = getTableName(entityClass);
		String uuidColumn = "uuid";
		if (uuidColumn == null) {
			return;
		}
		// Fills only rows whose uuid is null or empty, so rows that already have one keep it and
		// reruns change nothing. Values come from the database's UUID() function.
		String sql = "UPDATE " + tableName + " SET " + uuidColumn + " = UUID() WHERE " + uuidColumn + " IS NULL OR " + uuidColumn +  " = '';";
		int updates = entityManager.createNativeQuery(sql).executeUpdate();
		System.out.println("Updated UUIDs for table: " + tableName+ " (" + updates + " records updated)");
	}

	private Set<Class<? extends AbstractEntity>> getAllEntities() {
		Reflections reflections = new Reflections(dataPackage);
		return reflections.getSubTypesOf(AbstractEntity.class);
	}

	private String getTableName(Class<?> entityClass) {
		Table table = entityClass.getAnnotation(Table.class);
		return (table != null && !table.name().isEmpty()) ? table.name()
				: entityClass.getSimpleName().replaceAll("(\\p{Ll})(\\p{Lu})(?=\\p{Ll})", "$1_$2").toLowerCase(Locale.ROOT);
	}

}
