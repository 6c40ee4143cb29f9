/*
 * Seeds the notification channel table once the Spring Boot context has started, running at
 * Order(1) among the ApplicationRunners. Inside one transaction it looks up EMAIL and PUSH by code
 * and inserts whichever is missing as an active channel. The step for default categories creates
 * nothing. NotificationCategoryRegistry checks the same two codes in its @PostConstruct, so
 * whichever runs first inserts the rows and the other finds them present.
 */
package be.tallenex.vaadincommon.core.services.notification;

import be.tallenex.vaadincommon.core.data.notification.NotificationCategory;
import be.tallenex.vaadincommon.core.data.notification.NotificationCategoryRepository;
import be.tallenex.vaadincommon.core.data.notification.NotificationChannel;
import be.tallenex.vaadincommon.core.data.notification.NotificationChannelRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Initializes the notification system on application startup.
 * Creates default channels if they don't exist.
 *
 * This component runs automatically via ApplicationRunner after Spring Boot starts.
 *
 * For apps that need custom categories, inject NotificationCategoryRegistry
 * for runtime registration.
 */
@Component
@Order(1)
public class NotificationSystemInitializer implements ApplicationRunner {

    private static final Logger logger = LoggerFactory.getLogger(NotificationSystemInitializer.class);

    /**
     * Field injection, so the repositories are set only after Spring constructs the bean and
     * before run is called.
     */
    @Autowired
    private NotificationChannelRepository channelRepository;

    @Autowired
    private NotificationCategoryRepository categoryRepository;

    @Override
    @Transactional
    public void run(ApplicationArguments args) {
        logger.info("Initializing notification system...");

        // Channels come first because preference lookups and delivery iterate over the active
        // channels that exist.
        initializeDefaultChannels();
        initializeDefaultCategories();

        logger.info("Notification system initialization complete");
    }

    /**
     * Create default notification channels if they don't exist.
     */
    private void initializeDefaultChannels() {
        // Email channel
        if (channelRepository.findByCode("EMAIL").isEmpty()) {
            // The findByCode check keeps restarts from duplicating rows: on a second start EMAIL
            // is already present and nothing is saved.
            NotificationChannel email = new NotificationChannel();
            // This code must equal the "EMAIL" case in GenericNotificationServiceImpl's switch,
            // otherwise deliveries on this channel are only logged as unknown.
            email.setCode("EMAIL");
            email.setName("Email");
            email.setDescription("Email notifications");
            // Set explicitly so the channel appears in findByActiveTrueOrderByDisplayOrder, which
            // getEnabledChannels relies on.
            email.setActive(true);
            // Orders 1 and 2 match the values the registry uses, so EMAIL is listed before PUSH.
            email.setDisplayOrder(1);
            channelRepository.save(email);
            logger.info("Created default channel: EMAIL");
        }

        // Push channel
        if (channelRepository.findByCode("PUSH").isEmpty()) {
            NotificationChannel push = new NotificationChannel();
            push.setCode("PUSH");
            push.setName("Push Notification");
            push.setDescription("Browser push notifications");
            push.setActive(true);
            // A display order of 2 places PUSH after EMAIL in active-channel lists and preference
            // screens.
            push.setDisplayOrder(2);
            channelRepository.save(push);
            logger.info("Created default channel: PUSH");
        }
    }

    /**
     * No default categories are created here; applications register their own
     * categories through NotificationCategoryRegistry.
     */
    private void initializeDefaultCategories() {
    }

    /**
     * Helper to create a category if it doesn't exist.
     */
    private void createCategoryIfNotExists(String code, String name, String description,
                                          String groupName, boolean userConfigurable,
                                          boolean defaultEnabled, int displayOrder) {
        if (categoryRepository.findByCode(code).isEmpty()) {
            NotificationCategory category = new NotificationCategory();
            category.setCode(code);
            category.setName(name);
            category.setDescription(description);
            category.setGroupName(groupName);
            category.setUserConfigurable(userConfigurable);
            category.setDefaultEnabled(defaultEnabled);
            category.setActive(true);
            category.setDisplayOrder(displayOrder);
            categoryRepository.save(category);
            logger.debug("Created default category: {}", code);
        }
    }
}
