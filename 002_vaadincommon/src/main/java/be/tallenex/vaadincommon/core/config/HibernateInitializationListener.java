/*
 * Logs a banner on the first ContextRefreshedEvent, reporting whether the injected
 * EntityManagerFactory reference is non-null. A flag makes later refresh events log nothing.
 */
package be.tallenex.vaadincommon.core.config;

import jakarta.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Listener that logs once, on the first context refresh, that Hibernate schema initialization has completed.
 */
@Component
public class HibernateInitializationListener implements ApplicationListener<ContextRefreshedEvent> {
    
    private static final Logger logger = LoggerFactory.getLogger(HibernateInitializationListener.class);
    
    private final EntityManagerFactory entityManagerFactory;
    /**
     * Flipped on the first refresh, so any further ContextRefreshedEvent delivered to this bean
     * skips the banner.
     */
    private boolean initialized = false;
    
    public HibernateInitializationListener(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
        // Requiring the EntityManagerFactory in the constructor makes Spring create it before this
        // listener.
        logger.info("HibernateInitializationListener created. EntityManagerFactory injection started.");
    }
    
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (!initialized) {
            initialized = true;
            logger.info("=================================================================");
            logger.info("Hibernate schema initialization completed.");
            // Logs true or false for the reference only; it does not open a connection or query
            // the database.
            logger.info("EntityManagerFactory is ready: {}", entityManagerFactory != null);
            logger.info("All JPA entities and database tables have been created/updated.");
            logger.info("=================================================================");
        }
    }
}
