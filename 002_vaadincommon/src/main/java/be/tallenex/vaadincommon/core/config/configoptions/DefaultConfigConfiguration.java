/*
 * Builds, once at construction, the catalog of known configuration options: categories holding
 * option definitions, a name-indexed lookup of every option, and a mapping from scope names to the
 * entity each scope belongs to. The constructor adds the fixed system category, then the general
 * categories, then calls protected hooks that let subclasses add categories, application list
 * dependencies and visibility rules, then appends the lists category tree. Only then does it index
 * options by name and register scopes, ending with a hook for extra scopes. Getters hand out the
 * internal collections themselves.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.config.configoptions.builder.ConfigCategoryBuilder;
import be.tallenex.vaadincommon.core.config.configoptions.builder.ConfigOptionBuilder;

import com.vaadin.flow.component.page.ColorScheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DefaultConfigConfiguration implements ConfigConfiguration {

    /**
     * Categories are kept flat in insertion order; a child category points to its parent through
     * parentCategory rather than being nested inside it.
     */
    private List<ConfigCategory> configCategories = new ArrayList<>();
    /**
     * Filled from configCategories at the end of the constructor, keyed by option name; if two
     * options share a name, the one in the later category wins.
     */
    private HashMap<String, ConfigOption> configOptions = new HashMap<>();
    private ConfigOptionScopeEntityMap configOptionScopeEntityMap = new ConfigOptionScopeEntityMap();
    /**
     * This map and the next start empty and are filled only by the overridable hooks called in the
     * constructor.
     */
    private final Map<String, ConfigDependency> applicationListDependencies = new HashMap<>();
    private final Map<String, Predicate<ContextProperties>> applicationListVisibilityRules = new HashMap<>();

    public DefaultConfigConfiguration() {
        // The system category holds application-scoped options only; each option's name string is
        // the key it is later indexed under, so lookups must use it exactly as written.
        configCategories.add(new ConfigCategoryBuilder().name("system").nameI18nKey("")
                .addConfigOption(new ConfigOptionBuilder().name("system.environment").nameI18nKey("")
                        .description("Indicates the environment where this database is used for.").dataType("STRING")
                        .addValidValue("LOCAL").addValidValue("DEVELOPMENT")
                        .addValidValue("TESTING").addValidValue("PRODUCTION").addScope("APPLICATION").build())
                .addConfigOption(new ConfigOptionBuilder().name("database version").nameI18nKey("")
                        .description("The version of the flexance database.").dataType("STRING").addScope("APPLICATION")
                        .readOnly(true).build())
                .addConfigOption(new ConfigOptionBuilder().name("database timezone").nameI18nKey("")
                        .description("The timezone of the flexance database.").dataType("STRING").addScope("APPLICATION")
                        .readOnly(true).build())
                .addConfigOption(
                        new ConfigOptionBuilder().name("default cron scheduler thead count").nameI18nKey("")
                                .description("The default amount of threads that the default cron scheduler should have.")
                                .dataType("INTEGER").defaultValue("5").addScope("APPLICATION").build())
                .addConfigOption(new ConfigOptionBuilder().name("system is offline").nameI18nKey("")
                        .description("Indicates that the system is currently not connected to the internet.").dataType("BOOLEAN")
                        .defaultValue(ContextProperties.Enabled.FALSE.toString()).addScope("APPLICATION").build())
                .addConfigOption(new ConfigOptionBuilder().name("http session timeout").nameI18nKey("")
                        .description("HTTP session timeout (minutes)").dataType("INTEGER").defaultValue("720")
                        .addScope("APPLICATION").build())
                .addConfigOption(new ConfigOptionBuilder().name("reconnect on session timeout").nameI18nKey("")
                        .description("Reconnect automatically when session timed out").dataType("BOOLEAN")
                        .defaultValue("true")
                        .addScope("APPLICATION").build())
                .addConfigOption(new ConfigOptionBuilder().name("reconnect on communication error").nameI18nKey("")
                        .description("Reconnect automatically when there was a communication error").dataType("BOOLEAN")
                        .defaultValue("true")
                        .addScope("APPLICATION").build())
                .addConfigOption(new ConfigOptionBuilder().name("system dropbox access token").nameI18nKey("")
                        .description("System dropbox access token used for several purposes").dataType("STRING")
                        .addScope("APPLICATION").build())
                .addConfigOption(new ConfigOptionBuilder().name("system subscriptions enabled").nameI18nKey("")
                        .description("Enabled the self subsciptions feature to automatically choose and pay subscription")
                        .dataType("BOOLEAN").defaultValue("false")
                        .addScope("APPLICATION").build())
                .addConfigOption(new ConfigOptionBuilder().name("system maintenance enabled").nameI18nKey("")
                        .description("Enables the maintenance mode of flexance, users cannot login if enabled.").dataType("BOOLEAN").defaultValue("false")
                        .addScope("APPLICATION").build())
                .build());

        // These hooks run during construction of this class, so a subclass override runs before
        // the subclass's own field initializers and should work only with the collection it is
        // passed.
        addSampleScopedOptions(configCategories);
        addConfigConfigurations(configCategories);
        addApplicationListDependencies(applicationListDependencies);
        addApplicationListVisibilityRules(applicationListVisibilityRules);

        // Added after the hooks, so these come after any subclass categories in the list;
        // countries, currencies and languages are children of lists, and none of the four has
        // options.
        ConfigCategory lists = new ConfigCategoryBuilder().name("lists").nameI18nKey("").build();
        configCategories.add(lists);
        configCategories.add(new ConfigCategoryBuilder().name("countries").parentCategory(lists).nameI18nKey("").build());
        configCategories.add(new ConfigCategoryBuilder().name("currencies").parentCategory(lists).nameI18nKey("").build());
        configCategories.add(new ConfigCategoryBuilder().name("languages").parentCategory(lists).nameI18nKey("").build());

        // Indexing runs last so options from hook-added categories are included; the null check
        // covers categories built without any options.
        for (ConfigCategory category : configCategories) {
            if (category.getConfigOptions() != null) {
                for (ConfigOption option : category.getConfigOptions()) {
                    configOptions.put(option.getName(), option);
                }
            }
        }

        // APPLICATION is mapped to a null entity name, unlike the other four scopes, which each
        // name an entity type.
        configOptionScopeEntityMap.add("APPLICATION", null);
        configOptionScopeEntityMap.add("USER", "User");
        configOptionScopeEntityMap.add("ACCOUNT", "Account");
        configOptionScopeEntityMap.add("ACCOUNT_USER_GROUP", "UserGroup");
        configOptionScopeEntityMap.add("ACCOUNT_USER", "AccountUser");

        // Runs after the five built-in scopes are registered, so subclasses add to an already
        // populated map.
        extendsConfigOptionScopeEntityMap(configOptionScopeEntityMap);
    }

    /**
     * Subclasses add categories to the passed list; their options are indexed by name together
     * with the built-in ones.
     */
    protected void addConfigConfigurations(List<ConfigCategory> configCategories) {
        // overridable
    }
    /**
     * Entries put here are returned as-is by getApplicationListDependencies.
     */
    protected void addApplicationListDependencies(Map<String, ConfigDependency> dependencies) {
        // by default there are no application list dependencies
    }

    /**
     * Each predicate is keyed by name and tests a ContextProperties; entries are returned as-is by
     * getApplicationListVisibilityRules.
     */
    protected void addApplicationListVisibilityRules(Map<String, Predicate<ContextProperties>> rules) {
        // by default there are no application list visibility rules
    }

    /**
     * Adds the general category and its two children, whose options use i18n keys for name and
     * description and list the scopes at which a value may be set.
     */
    private void addSampleScopedOptions(List<ConfigCategory> configCategories) {
        ConfigCategory general = new ConfigCategoryBuilder().name("general").nameI18nKey("config.category.general").build();
        configCategories.add(general);

        // In preferences, default-language allows all five scopes with values en, nl or fr;
        // dark-mode takes its valid values from the ColorScheme.Value enum names, defaults to
        // NORMAL and cannot be set at APPLICATION or ACCOUNT scope; color-scheme resolves its
        // values at use time by fetching the ColorSchemeRegistry bean, ignoring the account id,
        // and its default "default" is the first name DefaultColorSchemeRegistry returns.
        configCategories.add(new ConfigCategoryBuilder().name("general.preferences").nameI18nKey("config.category.preferences")
                .parentCategory(general)
                .addConfigOption(new ConfigOptionBuilder().name("default-language").nameI18nKey("config.option.default-language")
                        .descriptionI18nKey("config.option.default-language.description")
                        .dataType("STRING")
                        .addValidValue("en")
                        .addValidValue("nl")
                        .addValidValue("fr")
                        .defaultValue("en")
                        .addScope("APPLICATION")
                        .addScope("ACCOUNT")
                        .addScope("USER")
                        .addScope("ACCOUNT_USER_GROUP")
                        .addScope("ACCOUNT_USER")
                        .build())
                .addConfigOption(new ConfigOptionBuilder().name("dark-mode").nameI18nKey("config.option.dark-mode")
                        .descriptionI18nKey("config.option.dark-mode.description")
                        .dataType("STRING")
                        .validValues(Arrays.stream(ColorScheme.Value.values()).map(Enum::name).collect(Collectors.toList()))
                        .defaultValue(ColorScheme.Value.NORMAL.name())
                        .addScope("USER")
                        .addScope("ACCOUNT_USER_GROUP")
                        .addScope("ACCOUNT_USER")
                        .build())
                .addConfigOption(new ConfigOptionBuilder().name("color-scheme").nameI18nKey("config.option.color-scheme")
                        .descriptionI18nKey("config.option.color-scheme.description")
                        .dataType("STRING")
                        .validValuesResolver(accountId -> ApplicationContextProvider.getBean(ColorSchemeRegistry.class).getSchemeNames())
                        .defaultValue("default")
                        .addScope("APPLICATION")
                        .addScope("ACCOUNT")
                        .addScope("USER")
                        .addScope("ACCOUNT_USER_GROUP")
                        .addScope("ACCOUNT_USER")
                        .build())
                .build());

        // timezone can be set application-wide, per account or per account user, defaulting to
        // Europe/Brussels; company-website has no default and only ACCOUNT scope.
        configCategories.add(new ConfigCategoryBuilder().name("general.account").nameI18nKey("config.category.account")
                .parentCategory(general)
                .addConfigOption(new ConfigOptionBuilder().name("timezone").nameI18nKey("config.option.timezone")
                        .descriptionI18nKey("config.option.timezone.description")
                        .dataType("STRING")
                        .defaultValue("Europe/Brussels")
                        .addScope("APPLICATION")
                        .addScope("ACCOUNT")
                        .addScope("ACCOUNT_USER")
                        .build())
                .addConfigOption(new ConfigOptionBuilder().name("company-website").nameI18nKey("config.option.company-website")
                        .descriptionI18nKey("config.option.company-website.description")
                        .dataType("STRING")
                        .addScope("ACCOUNT")
                        .build())
                .build());
    }

    /**
     * Called as the constructor's last step; the default adds nothing.
     */
    protected void extendsConfigOptionScopeEntityMap(ConfigOptionScopeEntityMap configOptionScopeEntityMap) {
    }

    @Override
    public ConfigOptionScopeEntityMap getConfigOptionScopeEntityMap() {
        // Returns the live map, so additions made through it change this configuration.
        return configOptionScopeEntityMap;
    }

    @Override
    public HashMap<String, ConfigOption> getConfigOptions() {
        // Returns the internal HashMap itself, not a copy.
        return configOptions;
    }

    @Override
    public Map<String, ConfigDependency> getApplicationListDependencies() {
        return applicationListDependencies;
    }

    @Override
    public Map<String, Predicate<ContextProperties>> getApplicationListVisibilityRules() {
        return applicationListVisibilityRules;
    }

}
