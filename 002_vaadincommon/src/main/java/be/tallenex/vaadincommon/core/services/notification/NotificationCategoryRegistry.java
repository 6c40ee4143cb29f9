package be.tallenex.vaadincommon.core.services.notification;

import be.tallenex.vaadincommon.core.data.notification.NotificationCategory;
import be.tallenex.vaadincommon.core.data.notification.NotificationCategoryRepository;
import be.tallenex.vaadincommon.core.data.notification.NotificationChannel;
import be.tallenex.vaadincommon.core.data.notification.NotificationChannelRepository;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registry for managing notification channels and categories.
 *
 * Applications can register their own notification categories via this service's
 * programmatic API.
 */
@Service
public class NotificationCategoryRegistry {

    private static final Logger logger = LoggerFactory.getLogger(NotificationCategoryRegistry.class);

    private final NotificationCategoryRepository categoryRepository;
    private final NotificationChannelRepository channelRepository;

    public NotificationCategoryRegistry(
            NotificationCategoryRepository categoryRepository,
            NotificationChannelRepository channelRepository) {
        this.categoryRepository = categoryRepository;
        this.channelRepository = channelRepository;
    }

    /**
     * Initialize default channels if they don't exist.
     * Called automatically after the bean is constructed.
     */
    @PostConstruct
    @Transactional
    public void initializeDefaultChannels() {
        // Codes must match the channel switch in GenericNotificationServiceImpl.
        // NotificationSystemInitializer also creates these rows, and both use find-or-create, so
        // whichever runs second does nothing.
        registerChannelIfNotExists("EMAIL", "Email", "Email notifications", 1);
        registerChannelIfNotExists("PUSH", "Push Notification", "Browser push notifications", 2);
    }

    /**
     * Register a notification channel if it doesn't already exist.
     */
    @Transactional
    public NotificationChannel registerChannelIfNotExists(String code, String name, String description, int displayOrder) {
        // An existing channel is returned unchanged, so the name, description and order passed
        // here are ignored for it.
        return channelRepository.findByCode(code)
                .orElseGet(() -> {
                    NotificationChannel channel = new NotificationChannel(code, name, description, displayOrder);
                    channel = channelRepository.save(channel);
                    logger.info("Registered notification channel: {} ({})", name, code);
                    return channel;
                });
    }

    /**
     * Register a notification category if it doesn't already exist.
     *
     * @param code the unique category code
     * @param name human-readable name
     * @param description detailed description of what triggers this notification
     * @param group the category group
     * @param userConfigurable whether users can enable/disable this category
     * @param defaultEnabled whether this category is enabled by default for new users
     * @param displayOrder order within the group for display
     * @return the registered category
     */
    @Transactional
    public NotificationCategory registerCategoryIfNotExists(
            String code,
            String name,
            String description,
            String group,
            boolean userConfigurable,
            boolean defaultEnabled,
            int displayOrder) {

        // An existing category is returned unchanged; editing a definition later does not update
        // the stored row.
        return categoryRepository.findByCode(code)
                .orElseGet(() -> {
                    NotificationCategory category = new NotificationCategory(
                            code, name, description, group, userConfigurable, defaultEnabled);
                    // The constructor takes no display order, so it is set before saving.
                    category.setDisplayOrder(displayOrder);
                    category = categoryRepository.save(category);
                    logger.info("Registered notification category: {} ({}) in group '{}'", name, code, group);
                    return category;
                });
    }

    /**
     * Register multiple categories at once.
     */
    @Transactional
    public void registerCategories(java.util.List<CategoryDefinition> definitions) {
        // Definitions whose code already exists are skipped without changes. All of them run
        // inside this method's transaction.
        for (CategoryDefinition def : definitions) {
            registerCategoryIfNotExists(
                    def.code,
                    def.name,
                    def.description,
                    def.group,
                    def.userConfigurable,
                    def.defaultEnabled,
                    def.displayOrder
            );
        }
    }

    /**
     * Get all active channels.
     */
    public java.util.List<NotificationChannel> getActiveChannels() {
        return channelRepository.findByActiveTrueOrderByDisplayOrder();
    }

    /**
     * Get all active categories.
     */
    public java.util.List<NotificationCategory> getActiveCategories() {
        // Sorted by group name, then by display order, so displayOrder only ranks within a group.
        return categoryRepository.findByActiveTrueOrderByGroupNameAscDisplayOrderAsc();
    }

    /**
     * Get a category by code.
     */
    public NotificationCategory getCategoryByCode(String code) {
        // Throws for an unknown code instead of returning null. The preference service lets this
        // propagate, so an unregistered category fails the whole check.
        return categoryRepository.findByCode(code)
                .orElseThrow(() -> new IllegalArgumentException("Notification category not found: " + code));
    }

    /**
     * Get a channel by code.
     */
    public NotificationChannel getChannelByCode(String code) {
        return channelRepository.findByCode(code)
                .orElseThrow(() -> new IllegalArgumentException("Notification channel not found: " + code));
    }

    /**
     * Helper class for bulk category registration.
     */
    public static class CategoryDefinition {
        public String code;
        public String name;
        public String description;
        public String group;
        /**
         * Unless the fluent methods change them, a category is user-configurable, enabled by
         * default and ordered 0.
         */
        public boolean userConfigurable = true;
        public boolean defaultEnabled = true;
        public int displayOrder = 0;

        public CategoryDefinition(String code, String name, String description, String group) {
            this.code = code;
            this.name = name;
            this.description = description;
            this.group = group;
        }

        public CategoryDefinition(String code, String name, String description, String group,
                                 boolean userConfigurable, boolean defaultEnabled, int displayOrder) {
            this.code = code;
            this.name = name;
            this.description = description;
            this.group = group;
            this.userConfigurable = userConfigurable;
            this.defaultEnabled = defaultEnabled;
            this.displayOrder = displayOrder;
        }

        /**
         * Builder-style factory method
         */
        public static CategoryDefinition of(String code, String name, String description, String group) {
            return new CategoryDefinition(code, name, description, group);
        }

        /**
         * The fluent methods change this instance and return it, rather than returning a copy.
         */
        public CategoryDefinition withOrder(int order) {
            this.displayOrder = order;
            return this;
        }

        /**
         * Non-configurable categories are also the only ones delivered during quiet hours in
         * UserNotificationPreferenceService.
         */
        public CategoryDefinition mandatory() {
            this.userConfigurable = false;
            return this;
        }

        public CategoryDefinition disabledByDefault() {
            this.defaultEnabled = false;
            return this;
        }
    }
}
