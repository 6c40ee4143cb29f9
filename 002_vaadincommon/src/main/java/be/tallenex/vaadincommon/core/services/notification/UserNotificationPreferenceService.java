package be.tallenex.vaadincommon.core.services.notification;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.notification.NotificationCategory;
import be.tallenex.vaadincommon.core.data.notification.NotificationChannel;
import be.tallenex.vaadincommon.core.data.notification.NotificationPreference;
import be.tallenex.vaadincommon.core.data.notification.NotificationPreferenceRepository;
import be.tallenex.vaadincommon.core.data.notification.UserNotificationSettings;
import be.tallenex.vaadincommon.core.data.notification.UserNotificationSettingsRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing user notification preferences.
 * Provides methods to check if notifications should be sent based on user preferences,
 * manage user settings, and initialize default preferences.
 */
@Service
public class UserNotificationPreferenceService {

    private final UserNotificationSettingsRepository settingsRepository;
    private final NotificationPreferenceRepository preferenceRepository;
    private final NotificationCategoryRegistry registry;

    public UserNotificationPreferenceService(
            UserNotificationSettingsRepository settingsRepository,
            NotificationPreferenceRepository preferenceRepository,
            NotificationCategoryRegistry registry) {
        this.settingsRepository = settingsRepository;
        this.preferenceRepository = preferenceRepository;
        this.registry = registry;
    }

    /**
     * Get or create user notification settings.
     * Creates default settings if user doesn't have any.
     */
    @Transactional
    public UserNotificationSettings getOrCreateSettings(User user) {
        // Find-or-create: the read path isNotificationEnabled calls this, so a plain check can
        // insert a settings row.
        return settingsRepository.findByUser(user)
                .orElseGet(() -> {
                    UserNotificationSettings settings = new UserNotificationSettings(user);
                    return settingsRepository.save(settings);
                });
    }

    /**
     * Update user notification settings.
     */
    @Transactional
    public UserNotificationSettings updateSettings(UserNotificationSettings settings) {
        return settingsRepository.save(settings);
    }

    /**
     * Check if a specific notification should be sent to a user via a channel.
     * Checks:
     * 1. Global notifications enabled/disabled
     * 2. Quiet hours (if category is not mandatory)
     * 3. User preference for specific category+channel combination
     * 4. Category default if no preference exists
     *
     * @param user the user to check
     * @param categoryCode the notification category code
     * @param channelCode the notification channel code (EMAIL, PUSH, etc.)
     * @return true if notification should be sent
     */
    public boolean isNotificationEnabled(User user, String categoryCode, String channelCode) {
        // Get user settings (creates defaults if needed)
        UserNotificationSettings settings = getOrCreateSettings(user);

        // Check global disable
        if (!settings.isNotificationsEnabled()) {
            return false;
        }

        // Check quiet hours (unless category is mandatory/not user-configurable)
        if (settings.isInQuietHours()) {
            // During quiet hours only non-configurable categories get through. An unknown category
            // code throws IllegalArgumentException here.
            NotificationCategory category = registry.getCategoryByCode(categoryCode);
            if (category.isUserConfigurable()) {
                return false;
            }
        }

        // Check specific preference
        Optional<NotificationPreference> pref = preferenceRepository
                .findByUserIdAndCategoryCodeAndChannelCode(user.getId(), categoryCode, channelCode);

        // An explicit preference overrides the category default both ways, and it is not checked
        // against userConfigurable.
        if (pref.isPresent()) {
            return pref.get().isEnabled();
        }

        // Fall back to category default
        NotificationCategory category = registry.getCategoryByCode(categoryCode);
        // Throws for unknown category codes, just like the quiet-hours lookup.
        return category.isDefaultEnabled();
    }

    /**
     * Update or create a specific notification preference for a user.
     *
     * @param user the user
     * @param categoryCode the notification category code
     * @param channelCode the notification channel code
     * @param enabled whether the notification should be enabled
     */
    @Transactional
    public void setPreference(User user, String categoryCode, String channelCode, boolean enabled) {
        // Both lookups throw for unknown codes before anything is saved.
        NotificationCategory category = registry.getCategoryByCode(categoryCode);
        NotificationChannel channel = registry.getChannelByCode(channelCode);

        Optional<NotificationPreference> existing = preferenceRepository
                .findByUserAndCategoryAndChannel(user, category, channel);

        if (existing.isPresent()) {
            NotificationPreference pref = existing.get();
            pref.setEnabled(enabled);
            preferenceRepository.save(pref);
        } else {
            NotificationPreference pref = new NotificationPreference(user, category, channel, enabled);
            preferenceRepository.save(pref);
        }
    }

    /**
     * Get all preferences for a user as a map structure suitable for UI.
     * Returns a nested map: categoryCode -> channelCode -> enabled
     *
     * @param user the user
     * @return map of all preferences
     */
    @Transactional(readOnly = true)
    public Map<String, Map<String, Boolean>> getUserPreferences(User user) {
        // Preferences are loaded once and scanned for each cell, which costs categories × channels
        // × preferences comparisons: 10 × 2 × 20 gives 400.
        List<NotificationPreference> preferences = preferenceRepository.findByUserWithCategoryAndChannel(user);
        List<NotificationCategory> categories = registry.getActiveCategories();
        List<NotificationChannel> channels = registry.getActiveChannels();

        Map<String, Map<String, Boolean>> result = new HashMap<>();

        for (NotificationCategory category : categories) {
            Map<String, Boolean> channelPrefs = new HashMap<>();
            for (NotificationChannel channel : channels) {
                // Find existing preference or use default
                boolean enabled = preferences.stream()
                        .filter(p -> p.getCategory().getCode().equals(category.getCode()) &&
                                p.getChannel().getCode().equals(channel.getCode()))
                        .findFirst()
                        .map(NotificationPreference::isEnabled)
                        .orElse(category.isDefaultEnabled());

                // Cells without a stored preference show the category default. Inactive categories
                // and channels are left out even when the user has preferences for them.
                channelPrefs.put(channel.getCode(), enabled);
            }
            result.put(category.getCode(), channelPrefs);
        }

        return result;
    }

    /**
     * Initialize default preferences for a new user.
     * Creates default notification settings.
     *
     * @param user the user
     */
    @Transactional
    public void initializeDefaultPreferences(User user) {
        // Create default settings
        getOrCreateSettings(user);

        // No explicit preference records are created for defaults;
        // isNotificationEnabled() falls back to category defaults
    }

    /**
     * Get all enabled channels for a specific category for a user.
     * Useful for determining which channels to send a notification to.
     *
     * @param user the user
     * @param categoryCode the notification category code
     * @return list of channel codes that should receive this notification
     */
    public List<String> getEnabledChannels(User user, String categoryCode) {
        List<NotificationChannel> allChannels = registry.getActiveChannels();

        // Each channel repeats the full isNotificationEnabled check, including the settings
        // lookup. The result follows channel display order and is empty when no channel is active.
        return allChannels.stream()
                .filter(channel -> isNotificationEnabled(user, categoryCode, channel.getCode()))
                .map(NotificationChannel::getCode)
                .toList();
    }

    /**
     * Bulk update multiple preferences at once.
     *
     * @param user the user
     * @param preferences map of category code -> channel code -> enabled status
     */
    @Transactional
    public void bulkUpdatePreferences(
            User user,
            Map<String, Map<String, Boolean>> preferences) {

        // Everything runs in one transaction, so an unknown code throws and rolls back every
        // update in the map.
        for (Map.Entry<String, Map<String, Boolean>> categoryEntry : preferences.entrySet()) {
            String categoryCode = categoryEntry.getKey();
            for (Map.Entry<String, Boolean> channelEntry : categoryEntry.getValue().entrySet()) {
                String channelCode = channelEntry.getKey();
                // A null Boolean value throws NullPointerException when unboxed.
                boolean enabled = channelEntry.getValue();

                setPreference(user, categoryCode, channelCode, enabled);
            }
        }
    }
}
