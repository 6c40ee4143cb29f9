package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.CommonConstants;
import be.tallenex.vaadincommon.core.config.configoptions.ApplicationListItemResource;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigConfiguration;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigDependencyEvaluator;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigInheritanceLevel;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigOption;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigOptionChangedListener;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigReadOnlyPolicy;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigValidationException;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigValueOrigin;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationContext;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationPersistedEvent;
import be.tallenex.vaadincommon.core.config.configoptions.ResolvedConfigValue;
import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.Configuration;
import be.tallenex.vaadincommon.core.data.ConfigurationRepository;
import be.tallenex.vaadincommon.core.data.ListBoxItem;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.data.UserGroupMembership;
import be.tallenex.vaadincommon.core.data.UserGroupRepository;
import be.tallenex.vaadincommon.core.event.LicenseChangedEvent;
import be.tallenex.vaadincommon.core.session.SessionLicenseDetails;
import be.tallenex.vaadincommon.core.util.EntityUtil;
import be.tallenex.vaadincommon.core.util.LicenseUtil;
import be.tallenex.vaadincommon.core.util.Pair;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConfigurationService extends AbstractService<Configuration, ConfigurationRepository> {

    private final ConfigurationRepository configurationRepository;
    private AccountRepository accountRepository;
    private AccountUserRepository accountUserRepository;
    private UserGroupRepository userGroupRepository;
    private ConfigConfiguration configConfiguration;
    private SessionService sessionService;
    private ApplicationListService applicationListService;
    private LicenseService licenseService;
    private ConfigurationEventBus configurationEventBus;
    /**
     * Optional policy bean that decides whether a configuration option is read-only and whether a
     * write of a value is allowed. When absent, every option is editable.
     */
    private final ObjectProvider<ConfigReadOnlyPolicy> configReadOnlyPolicyProvider;
    /**
     * This service through its Spring proxy, so the cache annotations apply to internal calls.
     */
    @Autowired
    @Lazy
    private ConfigurationService self;

    public ConfigurationService(ConfigurationRepository repository, AccountRepository accountRepository, AccountUserRepository accountUserRepository, UserGroupRepository userGroupRepository, ConfigConfiguration configConfiguration, SessionService sessionService, ConfigurationRepository configurationRepository, ApplicationListService applicationListService, LicenseService licenseService, ConfigurationEventBus configurationEventBus, ObjectProvider<ConfigReadOnlyPolicy> configReadOnlyPolicyProvider) {
        super(repository);
        this.accountRepository = accountRepository;
        this.accountUserRepository = accountUserRepository;
        this.userGroupRepository = userGroupRepository;
        this.configConfiguration = configConfiguration;
        this.sessionService = sessionService;
        this.configurationRepository = configurationRepository;
        this.applicationListService = applicationListService;
        this.licenseService = licenseService;
        this.configurationEventBus = configurationEventBus;
        this.configReadOnlyPolicyProvider = configReadOnlyPolicyProvider;
    }

    public Object getAccountProperty(String option, Long accountId) {
        Account account = accountRepository.findById(accountId).orElseThrow();
        Map<String, AbstractEntity> entities = new HashMap<>();
        entities.put("ACCOUNT", account);
        return getProperty(option, "ACCOUNT", entities);
    }

    public Object getApplicationProperty(String option) {
        Map<String, AbstractEntity> entities = new HashMap<>();
        return getProperty(option, "APPLICATION", entities);
    }

    public Object getAccountUserGroupProperty(String optionName, Long accountUserGrouId) {
        UserGroup userGroup = userGroupRepository.findById(accountUserGrouId).orElseThrow();
        if (userGroup == null) {
            return true;
        }
        ConfigOption option = getConfigConfiguration().getConfigOptions().get(optionName);
        Map<String, AbstractEntity> entities = new HashMap<>();
        for (String scope : option.getScopes()) {
            var entity = resolveScopeEntity(userGroup, scope);
            if (entity != null) entities.put(scope, entity);
        }
        String entryScope = option.getScopes().stream().max(Comparator.comparingInt(CommonConstants.ConfigOptionScopeOrder::getIndex)).orElseThrow();
        return getProperty(option, entryScope, entities);
    }

    public Object getAccountUserProperty(String optionName, Long accountUserId) {
        AccountUser accountUser = accountUserRepository.findById(accountUserId).orElseThrow();
        if (accountUser == null) {
            return true;
        }
        ConfigOption option = getConfigConfiguration().getConfigOptions().get(optionName);
        Map<String, AbstractEntity> entities = new HashMap<>();
        for (String scope : option.getScopes()) {
            var entity = resolveScopeEntity(accountUser, scope);
            if (entity != null) entities.put(scope, entity);
        }
        String entryScope = option.getScopes().stream().max(Comparator.comparingInt(CommonConstants.ConfigOptionScopeOrder::getIndex)).orElseThrow();
        return getProperty(option, entryScope, entities);
    }

    private AbstractEntity resolveScopeEntity(AccountUser accountUser, String scope) {
        return switch (scope) {
            case "ACCOUNT" -> accountUser.getAccount();
            case "USER" -> accountUser.getUser();
            case "ACCOUNT_USER_GROUP" -> accountUser.getUserGroupMemberships() == null ? null
                    : accountUser.getUserGroupMemberships().stream()
                    .map(UserGroupMembership::getGroup)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(null);
            case "ACCOUNT_USER" -> accountUser;
            default -> null;
        };
    }

    private AbstractEntity resolveScopeEntity(UserGroup userGroup, String scope) {
        return switch (scope) {
            case "ACCOUNT" -> userGroup.getAccount();
            case "ACCOUNT_USER_GROUP" -> userGroup;
            default -> null;
        };
    }

    public Object getProperty(String option, String scope, Map<String, AbstractEntity> entities) {
        return getProperty(option, scope, entities, false);
    }

    public Object getProperty(String option, String scope, Map<String, AbstractEntity> entities, boolean skipSessionScope) {
        var configOption = configConfiguration.getConfigOptions().get(option);
        return getProperty(configOption, scope, entities, skipSessionScope);
    }

    public Object getProperty(ConfigOption option, String scope, Map<String, AbstractEntity> entities) {
        return getProperty(option, scope, entities, false);
    }

    public Object getProperty(ConfigOption option) {
        Map<String, AbstractEntity> entities = new HashMap<>();
        entities.put("APPLICATION", null);
        return getProperty(option, "APPLICATION", entities);
    }

    public Object getProperty(ConfigOption option, String scope, Map<String, AbstractEntity> entities, boolean skipSessionScope) {
        SessionLicenseDetails licenseDetails = licenseDetailsForPropertyLookup(option, scope, entities);

        Account account;
        if (entities.containsKey("ACCOUNT")) {
            account = (Account) entities.get("ACCOUNT");
        } else {
            account = sessionService.getCurrentSessionAccount();
        }

        if (licenseDetails != null && !LicenseUtil.isOptionAvailableForSubscription(option, licenseDetails)) {
            return convertStringToValue(account, option, option.getFeatureNotAvailableValue());
        }

        Map<String, Object> entitiesAsObjects = EntityUtil.convertPersistanceObjectsMapToObjectsMap(entities);
        ScopeValues scopeValues = new ScopeValues();
        String strValue = getConfigOptionValueMap(Collections.singletonList(option), scope, true, entitiesAsObjects, skipSessionScope, licenseDetails, true, scopeValues).get(option);
        if (strValue == null) {
            // A dependency-deactivated option resolves its value to nothing rather than falling back to the default.
            boolean deactivated = resolveDeactivatedOptionNames(scope, true, entitiesAsObjects, skipSessionScope, licenseDetails, scopeValues).contains(option.getName());
            if (!deactivated) {
                strValue = option.getDefaultValue();
            }
        }
        return convertStringToValue(account, option, strValue);
    }

    /**
     * Returns the license details of the target account to filter the lookup of {@code option} with, or
     * {@code null} to skip this filter. The filter is skipped for the {@code APPLICATION} scope, when licensing
     * is not required, when nothing in the option's dependency closure carries a feature, when the target
     * account can't be determined, and when no license is available for it.
     */
    private SessionLicenseDetails licenseDetailsForPropertyLookup(ConfigOption option, String scope,
                                                                 Map<String, AbstractEntity> entities) {
        if (option == null || "APPLICATION".equals(scope) || !licenseService.isLicenseRequired() || !needsLicenseCheck(option)) {
            return null;
        }
        Long accountId = explicitAccountId(entities);
        if (accountId == null) {
            return null; // fail open rather than risk hiding a value incorrectly
        }
        SessionLicenseDetails details = cachedLicenseDetails(accountId);
        return details == null || !details.isLicenseAvailable() ? null : details;
    }

    /**
     * Whether this option, a category in its ancestor chain, or any option in its transitive dependency closure
     * (controlling options, their controlling options, ...) or their category chains carries a license feature.
     */
    private boolean needsLicenseCheck(ConfigOption option) {
        var options = configConfiguration.getConfigOptions();
        var visited = new HashSet<String>();
        var todo = new ArrayDeque<ConfigOption>();
        todo.push(option);
        while (!todo.isEmpty()) {
            var current = todo.pop();
            if (!visited.add(current.getName())) continue;
            // Own feature.
            if (current.getFeature() != null) return true;
            // Every controlling option this one depends on, waiting on a further hop.
            var controllers = new HashSet<String>();
            collectControllingOptionNames(current, controllers);
            // Category features along the full parent chain.
            for (var category = current.getCategory(); category != null; category = category.getParentCategory()) {
                if (category.getFeature() != null) return true;
            }
            // Follow each controller: it may carry a feature itself or depend on something further.
            for (var controller : controllers) {
                var controllerOption = options == null ? null : options.get(controller);
                if (controllerOption != null) todo.push(controllerOption);
            }
        }
        return false;
    }

    /**
     * The id of the account the value is read for: the {@code ACCOUNT} scope entity when present, else the
     * account of the {@code ACCOUNT_USER} scope entity, else the account of the {@code ACCOUNT_USER_GROUP} scope
     * entity; {@code null} otherwise.
     *
     * <p>Unlike {@link #resolveAccount(Map)}, this never falls back to the current session account.
     */
    private static Long explicitAccountId(Map<String, AbstractEntity> entities) {
        if (entities == null) return null;
        Account account = null;
        if (entities.get("ACCOUNT") instanceof Account a) {
            account = a;
        } else if (entities.get("ACCOUNT_USER") instanceof AccountUser au) {
            account = au.getAccount();
        } else if (entities.get("ACCOUNT_USER_GROUP") instanceof UserGroup g) {
            account = g.getAccount();
        }
        return account != null ? account.getId() : null;
    }

    /**
     * Time-to-live of the per-account {@link SessionLicenseDetails} cache used during config option resolution,
     * so nested config accesses don't re-query the license service every time.
     */
    static final Duration LICENSE_CACHE_TTL = Duration.ofSeconds(30);

    private record CachedLicenseDetails(SessionLicenseDetails details, long expiresAtNanos) {
    }

    private final Map<Long, CachedLicenseDetails> licenseDetailsCache = new ConcurrentHashMap<>();

    /**
     * Drops the cached license details for the changed account, so the next config access re-resolves them.
     */
    @EventListener
    public void onLicenseChanged(LicenseChangedEvent event) {
        if (event.getAccountId() != null) {
            licenseDetailsCache.remove(event.getAccountId());
        }
    }

    private SessionLicenseDetails cachedLicenseDetails(Long accountId) {
        long now = System.nanoTime();
        CachedLicenseDetails cached = licenseDetailsCache.get(accountId);
        if (cached != null && now - cached.expiresAtNanos() < 0L) {
            return cached.details();
        }
        SessionLicenseDetails details = licenseService.getCurrentLicenseDetailsForAccountById(accountId);
        licenseDetailsCache.put(accountId, new CachedLicenseDetails(details, now + LICENSE_CACHE_TTL.toNanos()));
        return details;
    }

    public String getConfigOptionValue(ConfigOption option, String scope, boolean inherited, Map<String, Object> entities, boolean skipSessionScopes, SessionLicenseDetails licenseDetails) {
        return getConfigOptionValueMap(Collections.singletonList(option), scope, inherited, entities, skipSessionScopes, licenseDetails).get(option);
    }

    public String getConfigOptionValue(ConfigOption option, String scope, boolean inherited, Map<String, Object> entities, boolean skipSessionScopes) {
        return getConfigOptionValue(option, scope, inherited, entities, skipSessionScopes, null);
    }

    public Map<String, Object> loadProperties(Account account, boolean skipSessionScopes) {
        Map<String, Object> entities = new HashMap<>();
        entities.put("ACCOUNT", account);
        return loadProperties("ACCOUNT", entities, skipSessionScopes);
    }

    public Map<String, Object> loadProperties(AccountUser accountUser) {
        Map<String, Object> entities = new HashMap<>();
        entities.put("USER", accountUser.getUser());
        entities.put("ACCOUNT", accountUser.getAccount());
        entities.put("ACCOUNT_USER", accountUser);
        // Resolve the user's group through a repository query rather than the
        // accountUser.getUserGroupMemberships() collection.
        UserGroup group = resolveFirstUserGroupByQuery(accountUser.getId());
        if (group != null) {
            entities.put("ACCOUNT_USER_GROUP", group);
        }
        return loadProperties("ACCOUNT_USER", entities);
    }

    /**
     * Freshly-queried first user group for an account user, ordered by membership id.
     * Returns {@code null} when no memberships exist.
     */
    private UserGroup resolveFirstUserGroupByQuery(Long accountUserId) {
        List<UserGroup> groups = userGroupRepository.findByMemberAccountUserIdOrderByMembershipId(accountUserId);
        return groups.isEmpty() ? null : groups.get(0);
    }

    public Map<String, Object> loadProperties(User user) {
        Map<String, Object> entities = new HashMap<>();
        entities.put("USER", user);
        return loadProperties("USER", entities);
    }

    public Map<String, Object> loadProperties(String scope, Map<String, Object> entities) {
        return loadProperties(scope, entities, false);
    }

    public ApplicationListItemResource getCompanyApplicationListItemProperty(String option, Long accountId) {
        return (ApplicationListItemResource) getAccountProperty(option, accountId);
    }

    public List<ApplicationListItemResource> getCompanyApplicationListItemPropertyList(String option, Long companyId) {
        return (List<ApplicationListItemResource>) getAccountProperty(option, companyId);
    }

    public Map<String, Object> loadProperties(String scope, Map<String, Object> entities, boolean skipSessionScope) {
        return getProperties(configConfiguration.getConfigOptions().values(), scope, entities, skipSessionScope);
    }

    public Map<ConfigOption, String> getConfigOptionValueMap(Collection<ConfigOption> options, String scope, boolean inherited, Map<String, Object> entities, boolean skipSessionScopes, SessionLicenseDetails licenseDetails) {
        // A single resolution shares the per-scope value maps and the dependency pre-pass.
        return getConfigOptionValueMap(options, scope, inherited, entities, skipSessionScopes, licenseDetails, true, new ScopeValues());
    }

    /**
     * Per-resolution memoisation of the raw explicit config values per {@code scope/entityType/entityId}, so each
     * scope is looked up at most once across all passes of a single resolution. Holds only the raw explicit
     * values — inheritance, disabled options and defaults are still applied by the caller. Local to one
     * resolution, so writes don't evict it.
     */
    private final class ScopeValues {
        private final Map<String, Map<String, String>> byScope = new HashMap<>();

        Map<String, String> of(String scope, String entityType, Long entityId) {
            return byScope.computeIfAbsent(
                    createConfigOptionCacheKey(scope, entityType, entityId),
                    key -> getConfigValues(scope, entityType, entityId));
        }

        String value(String optionName, String scope, String entityType, Long entityId) {
            return of(scope, entityType, entityId).get(optionName);
        }
    }

    /**
     * Resolves each option's raw value. When {@code applyDependencies} is true, every option a dependency
     * deactivates is dropped from the result; the controllers themselves are resolved without that pass, so the
     * resolution is not recursive.
     */
    private Map<ConfigOption, String> getConfigOptionValueMap(Collection<ConfigOption> options, String scope, boolean inherited, Map<String, Object> entities, boolean skipSessionScopes, SessionLicenseDetails licenseDetails, boolean applyDependencies, ScopeValues scopeValues) {
        if (options == null) {
            return null;
        }
        if (options.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<ConfigOption, String> result = new HashMap<>();
        Pair<String, Long> entityTypeAndId = getScopeEntityTypeAndEntityId(scope, entities.get(scope));
        String entityType = entityTypeAndId.fst;
        Long entityId = entityTypeAndId.snd;

        // Get config values for the current scope (memoised across every pass of this resolution).
        Map<String, String> configurations = scopeValues.of(scope, entityType, entityId);
        
        // Process each option
        for (ConfigOption option : options) {
            if (!LicenseUtil.isOptionValidForSubscription(option, licenseDetails)) {
                // Check for feature not available value
                if (option.getFeatureNotAvailableValue() != null) {
                    result.put(option, option.getFeatureNotAvailableValue());
                }
                // No value - leave it blank for cases where no Feature Not Available value
                // is defined
                continue;
            }
            if (!LicenseUtil.isOptionCategoryValidForSubscription(option, licenseDetails)) {
                // Check for feature not available value
                if (option.getFeatureNotAvailableValue() != null) {
                    result.put(option, option.getFeatureNotAvailableValue());
                }
                // No value - leave it blank for cases where no Feature Not Available value
                // is defined
                continue;
            }
            // Check for feature available value
            if (option.getFeatureAvailableValue() != null) {
                // Set to "feature available value"
                result.put(option, option.getFeatureAvailableValue());
                continue;
            }

            // Find current config value
            String optionName = option.getName();
            String configurationValue = configurations.get(optionName);
            if (configurationValue != null) {
                result.put(option, configurationValue);
                continue;
            }
            
            // Inherit value if necessary
            if (inherited) {
                // Try inheriting from higher scopes
                Integer scopeIndex = CommonConstants.ConfigOptionScopeOrder.getIndex(scope);
                String inheritedValue = null;
                while (scopeIndex > 0 && inheritedValue == null) {
                    scopeIndex--;
                    String parentScope = CommonConstants.ConfigOptionScopeOrder.getScopeByIndex(scopeIndex);
                    if ((skipSessionScopes && CommonConstants.ConfigOptionScope.SESSION_SCOPES.contains(parentScope))
                            || !option.getScopes().contains(parentScope)) {
                        // Don't consider this parent scope - scope is a session scope or parent scope has no option scope
                        continue;
                    }
                    Object parentScopeEntity = entities.get(parentScope);
                    if (parentScopeEntity == null) {
                        // Parent scope entity is null - consider APPLICATION scope
                        if (!parentScope.equals("APPLICATION")) {
                            continue;
                        }
                    }
                    Pair<String, Long> parentEntityTypeAndId = getScopeEntityTypeAndEntityId(parentScope, parentScopeEntity);
                    String parentEntityType = parentEntityTypeAndId.fst;
                    Long parentEntityId = parentEntityTypeAndId.snd;
                    inheritedValue = scopeValues.value(option.getName(), parentScope, parentEntityType, parentEntityId);
                }
                result.put(option, inheritedValue);
                continue;
            }

            result.put(option, null);
        }
        if (applyDependencies) {
            deactivateUnsatisfiedDependencies(result, scope, inherited, entities, skipSessionScopes, licenseDetails, scopeValues);
        }
        return result;
    }

    /**
     * Removes from {@code result} every option whose dependency (its own, an enclosing category's, or both) is
     * unsatisfied by the values of the options it depends on. A no-op when no option is deactivated.
     */
    private void deactivateUnsatisfiedDependencies(Map<ConfigOption, String> result, String scope, boolean inherited, Map<String, Object> entities, boolean skipSessionScopes, SessionLicenseDetails licenseDetails, ScopeValues scopeValues) {
        Set<String> deactivated = resolveDeactivatedOptionNames(scope, inherited, entities, skipSessionScopes, licenseDetails, scopeValues);
        if (deactivated.isEmpty()) {
            return;
        }
        result.keySet().removeIf(option -> deactivated.contains(option.getName()));
    }

    /**
     * Resolves the names of the configuration options currently deactivated by a dependency — their own, their
     * enclosing category's, or both. Only the options <em>referenced</em> by some dependency are resolved (through
     * the same precedence chain, defaults applied), never every option. Empty when no option or category declares
     * a dependency.
     */
    private Set<String> resolveDeactivatedOptionNames(String scope, boolean inherited, Map<String, Object> entities, boolean skipSessionScopes, SessionLicenseDetails licenseDetails, ScopeValues scopeValues) {
        Map<String, ConfigOption> registry = configConfiguration.getConfigOptions();
        // 1. Names referenced by any dependency — empty when nothing is dependency-controlled.
        Set<String> controllingNames = new HashSet<>();
        for (ConfigOption option : registry.values()) {
            collectControllingOptionNames(option, controllingNames);
        }
        if (controllingNames.isEmpty()) {
            return Set.of();
        }
        // 2. Resolve only those options and hand their values to the evaluator.
        List<ConfigOption> controllers = controllingNames.stream().map(registry::get).filter(Objects::nonNull).collect(Collectors.toList());
        if (controllers.isEmpty()) {
            return Set.of();
        }
        Map<ConfigOption, String> controllerValues = getConfigOptionValueMap(controllers, scope, inherited, entities, skipSessionScopes, licenseDetails, false, scopeValues);
        Map<String, String> rawControllingValues = new HashMap<>();
        controllerValues.forEach((option, value) -> rawControllingValues.put(option.getName(), value != null ? value : option.getDefaultValue()));
        return ConfigDependencyEvaluator.computeDeactivatedOptionNames(registry.values(), rawControllingValues, registry.keySet());
    }

    /**
     * Collects every configuration option name referenced as controlling option by the dependency on
     * {@code option} itself or on any of its ancestor categories.
     */
    private void collectControllingOptionNames(ConfigOption option, Set<String> names) {
        if (option.getDependency() != null) {
            names.addAll(option.getDependency().controllingOptionNames());
        }
        for (var category = option.getCategory(); category != null; category = category.getParentCategory()) {
            if (category.getDependency() != null) {
                names.addAll(category.getDependency().controllingOptionNames());
            }
        }
    }

    @Cacheable(value = "configOptions", key = "#scope + '_' + #entityType + '_' + #entityId")
    public Map<String, String> getConfigValues(String scope, String entityType, Long entityId) {
        Map<String, String> configOptions = new HashMap<>();
        List<Configuration> configurations = findConfigurations(scope, entityType, entityId);
        configurations.forEach(configuration -> {
            configOptions.put(configuration.getName(), configuration.getValue());
        });

        return configOptions;
    }

    @CacheEvict(value = "configOptions", key = "#scope + '_' + #entityType + '_' + #entityId")
    public void invalidateCache(String scope, String entityType, Long entityId) {
        // Method to clear cache when configurations are updated
    }

    private List<Configuration> findConfigurations(String scope, String entityType, Long entityId) {
        // Handle null cases properly
        if (entityType == null && entityId == null) {
            return configurationRepository.findByScopeAndEntityTypeIsNullAndEntityIdIsNull(scope);
        } else {
            return configurationRepository.findByScopeAndEntityTypeAndEntityId(scope, entityType, entityId);
        }
    }
    
    private String createConfigOptionCacheKey(String scope, String entityType, Long entityId) {
        return scope + "_" + entityType + "_" + entityId;
    }

    private Pair<String, Long> getScopeEntityTypeAndEntityId(String scope, Object entity) {
        String entityType = configConfiguration.getConfigOptionScopeEntityMap().getEntityType(scope);
        Long entityId = null;
        if (entityType != null) {
            entityId = EntityUtil.getEntityId(entity);
        }
        return new Pair<>(entityType, entityId);
    }

    public Map<String, Object> getProperties(Collection<ConfigOption> options, String scope, Map<String, Object> entities, boolean skipSessionScope) {
        Account account = resolveAccount(entities);
        SessionLicenseDetails licenseDetails = account != null
                ? cachedLicenseDetails(account.getId())
                : null;
        Map<ConfigOption, String> map = getConfigOptionValueMap(options, scope, true, entities, skipSessionScope, licenseDetails);

        // Gather the application-list-item ids of all APPLICATION_LIST_ITEM options and resolve
        // them in a single bulk query, instead of one lookup per option (N+1).
        Map<ConfigOption, List<Long>> listItemIds = new HashMap<>();
        map.forEach((option, value) -> {
            String effective = (value != null) ? value : option.getDefaultValue();
            if ("APPLICATION_LIST_ITEM".equals(option.getDataType()) && effective != null) {
                listItemIds.put(option, getValueAsLongList(effective));
            }
        });
        List<ApplicationListItemResource> listItems = listItemIds.isEmpty() ? List.of()
                : applicationListService.findApplicationListItemsByIds(
                listItemIds.values().stream().flatMap(Collection::stream).distinct().toList());

        Map<String, Object> result = new HashMap<>();
        map.forEach((key, value) -> {
            result.put(key.getName(), listItemIds.containsKey(key)
                    ? listItemsValue(key, listItemIds.get(key), listItems)
                    : convertPropertyStringValueToObject(value, key, account));
        });

        // Add feature entries: only positive "true" entries; absent = not enabled.
        if (licenseDetails != null) {
            licenseDetails.getFeatures().forEach(feature -> result.put("FEATURE_" + feature, true));
        }
        return result;
    }

    // Picks the requested items out of a bulk lookup and applies the same single-vs-list shaping
    // as convertStringToValue (dataCount <= 1 collapses to the single item, else the full list).
    private static Object listItemsValue(ConfigOption option, List<Long> ids, List<ApplicationListItemResource> items) {
        return shapeListItems(option, items.stream().filter(i -> ids.contains(i.getId())).toList());
    }

    private static Object shapeListItems(ConfigOption option, List<ApplicationListItemResource> items) {
        if (option.getDataCount() != null && option.getDataCount() <= 1) {
            return items.isEmpty() ? null : items.get(0);
        }
        return new ArrayList<>(items);
    }

    private Object convertPropertyStringValueToObject(String strValue, ConfigOption option, Account account) {
        if (strValue == null) {
            strValue = option.getDefaultValue();
        }
        return convertStringToValue(account, option, strValue);
    }

    public Object convertStringToValue(Account account, ConfigOption option, String value) {
        if (option.getDataType().equals("STRING")) {
            if (value == null) {
                return null;
            }
            return value;
        } else if (option.getDataType().equals("BOOLEAN")) {
            if (value == null) {
                return null;
            }
            if (StringUtils.equalsIgnoreCase(value, "true")) {
                return true;
            } else {
                return false;
            }
        } else if (option.getDataType().equals("INTEGER")) {
            if (value == null) {
                return null;
            }
            return Integer.parseInt(value);
        } else if (option.getDataType().equals("DOUBLE")) {
            if (value == null) {
                return null;
            }
            return Double.parseDouble(value);
        } else if (option.getDataType().equals("TIME")) {
            if (value == null) {
                return null;
            }
            return value;
        } else if (option.getDataType().equals("APPLICATION_LIST_ITEM")) {
            if (value == null) {
                if (option.getDataCount() != null && option.getDataCount() <= 1) {
                    return null;
                }
                return new ArrayList<String>();
            }
            return shapeListItems(option, applicationListService.findApplicationListItemsByIds(getValueAsLongList(value)));
        } else if (option.getDataType().equals("ENTITY")) {
            if (value == null) {
                if (option.getDataCount() != null && option.getDataCount() <= 1) {
                    return null;
                }
                return new ArrayList<String>();
            }
            List<Long> entityIds = getValueAsLongList(value);
            List<ListBoxItem> items = option.getValidValuesResolver().getValues(account.getId()).stream()
                    .filter(o -> entityIds.contains(o.getId())).collect(Collectors.toList());
            if (option.getDataCount() != null && option.getDataCount() <= 1) {
                if (items.isEmpty()) {
                    return new ArrayList<>();
                }
                return items.get(0);
            }
            return items;
        }
        throw new RuntimeException("No control factory implementation exists for data type '" + option.getDataType() + "'.");
    }

    private List<Long> getValueAsLongList(String value) {
        List<String> applicationListItemIds = Arrays.asList(value.split(","));
        return applicationListItemIds.stream()
                .map(s -> (s != null && NumberUtils.isCreatable(s)) ? Long.parseLong(s) : null)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Source-aware bulk read: resolves each option in {@code options} against the precedence chain
     * for {@code scope} and reports <em>where</em> the value came from (explicit / inherited /
     * default / feature-forced / feature-fallback / none).
     */
    public Map<ConfigOption, ResolvedConfigValue> getResolvedValues(Collection<ConfigOption> options, String scope, Map<String, Object> entities, boolean skipSessionScopes) {
        return getResolvedValues(options, scope, entities, Map.of(), skipSessionScopes);
    }

    public Map<ConfigOption, ResolvedConfigValue> getResolvedValues(Collection<ConfigOption> options, String scope, Map<String, Object> entities, Map<String, List<AbstractEntity>> alternatesPerScope, boolean skipSessionScopes) {
        if (options == null || options.isEmpty()) {
            return new HashMap<>();
        }
        Account account = resolveAccount(entities);
        SessionLicenseDetails licenseDetails = account != null
                ? cachedLicenseDetails(account.getId())
                : null;
        Pair<String, Long> entityTypeAndId = getScopeEntityTypeAndEntityId(scope, entities.get(scope));
        ScopeValues scopeValues = new ScopeValues();
        Map<String, String> explicitOnScope = scopeValues.of(scope, entityTypeAndId.fst, entityTypeAndId.snd);
        Map<String, List<AbstractEntity>> alternates = alternatesPerScope != null ? alternatesPerScope : Map.of();
        Map<ConfigOption, ResolvedConfigValue> result = new HashMap<>();
        for (ConfigOption option : options) {
            result.put(option, resolveSingle(option, scope, entities, alternates, skipSessionScopes, licenseDetails, explicitOnScope, scopeValues));
        }
        return result;
    }

    /** Convenience single-option form of {@link #getResolvedValues(Collection, String, Map, boolean)}. */
    public ResolvedConfigValue getResolvedValue(ConfigOption option, String scope, Map<String, Object> entities, boolean skipSessionScopes) {
        return getResolvedValues(Collections.singletonList(option), scope, entities, skipSessionScopes).get(option);
    }

    private ResolvedConfigValue resolveSingle(ConfigOption option, String scope, Map<String, Object> entities, Map<String, List<AbstractEntity>> alternatesPerScope, boolean skipSessionScopes, SessionLicenseDetails licenseDetails, Map<String, String> explicitOnScope, ScopeValues scopeValues) {
        if (!LicenseUtil.isOptionValidForSubscription(option, licenseDetails)
                || !LicenseUtil.isOptionCategoryValidForSubscription(option, licenseDetails)) {
            return option.getFeatureNotAvailableValue() != null
                    ? ResolvedConfigValue.featureFallback(option.getFeatureNotAvailableValue())
                    : ResolvedConfigValue.none();
        }
        if (option.getFeatureAvailableValue() != null) {
            return ResolvedConfigValue.featureForced(option.getFeatureAvailableValue());
        }
        String explicit = explicitOnScope.get(option.getName());
        if (explicit != null) {
            return ResolvedConfigValue.explicit(explicit);
        }
        Integer scopeIndex = CommonConstants.ConfigOptionScopeOrder.getIndex(scope);
        while (scopeIndex != null && scopeIndex > 0) {
            scopeIndex--;
            String parentScope = CommonConstants.ConfigOptionScopeOrder.getScopeByIndex(scopeIndex);
            if ((skipSessionScopes && CommonConstants.ConfigOptionScope.SESSION_SCOPES.contains(parentScope))
                    || option.getScopes() == null || !option.getScopes().contains(parentScope)) {
                continue;
            }
            String inherited = lookupInheritedValue(option, parentScope, entities, alternatesPerScope, scopeValues);
            if (inherited != null) {
                return ResolvedConfigValue.inherited(inherited, parentScope);
            }
        }
        if (option.getDefaultValue() != null) {
            return ResolvedConfigValue.defaultValue(option.getDefaultValue());
        }
        return ResolvedConfigValue.none();
    }

    private String lookupInheritedValue(ConfigOption option, String parentScope, Map<String, Object> entities, Map<String, List<AbstractEntity>> alternatesPerScope, ScopeValues scopeValues) {
        boolean isApplication = "APPLICATION".equals(parentScope);
        Object primary = entities.get(parentScope);
        if (primary != null || isApplication) {
            var idPair = getScopeEntityTypeAndEntityId(parentScope, primary);
            String value = scopeValues.value(option.getName(), parentScope, idPair.fst, idPair.snd);
            if (value != null) return value;
        }
        List<AbstractEntity> alternates = alternatesPerScope.getOrDefault(parentScope, List.of());
        for (AbstractEntity alt : alternates) {
            if (alt == primary) continue;
            var idPair = getScopeEntityTypeAndEntityId(parentScope, alt);
            String value = scopeValues.value(option.getName(), parentScope, idPair.fst, idPair.snd);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * The license details behind the feature locks of the config screen at {@code scope}, or {@code null} at the
     * {@code APPLICATION} scope or when no account can be resolved. Resolved from the {@code ACCOUNT} entity in
     * {@code entities}, falling back to the current session account.
     */
    public SessionLicenseDetails getLicenseDetailsForConfigurationScreen(String scope, Map<String, Object> entities) {
        if ("APPLICATION".equals(scope)) {
            // No per-account subscription at the platform scope: the screen renders un-gated/editable.
            return null;
        }
        Account account = resolveAccount(entities != null ? entities : Map.of());
        return account != null ? cachedLicenseDetails(account.getId()) : null;
    }

    private Account resolveAccount(Map<String, Object> entities) {
        if (!entities.containsKey("ACCOUNT")) {
            return sessionService.getCurrentSessionAccount();
        }
        Object accountFromEntities = entities.get("ACCOUNT");
        if (accountFromEntities == null) {
            throw new IllegalArgumentException("The ACCOUNT scope entity is null");
        }
        if (accountFromEntities instanceof Account) {
            return (Account) accountFromEntities;
        }
        return accountRepository.findById(EntityUtil.getEntityId(accountFromEntities)).orElseThrow();
    }

    /**
     * Walks {@code option.getScopes()} from the lowest scope-order index to the highest and returns
     * one {@link ConfigInheritanceLevel} per entity per scope: the primary entity from {@code entities}
     * first, then each entity in {@code alternatesPerScope} for that scope. Each level carries the
     * explicit value stored for its entity, or else the value inherited from a lower scope, or else the
     * default — labelled {@link ConfigValueOrigin#EXPLICIT} / {@link ConfigValueOrigin#INHERITED} /
     * {@link ConfigValueOrigin#DEFAULT} / {@link ConfigValueOrigin#NONE}.
     *
     * <p>A primary level is skipped if no entity is supplied for its scope; the {@code APPLICATION}
     * scope is always considered. Alternates are never marked as current.
     */
    public List<ConfigInheritanceLevel> getInheritanceLevels(ConfigOption option,
                                                            String currentScope,
                                                            Map<String, AbstractEntity> entities,
                                                            Map<String, List<AbstractEntity>> alternatesPerScope) {
        List<ConfigInheritanceLevel> levels = new ArrayList<>();
        if (option == null || option.getScopes() == null) {
            return levels;
        }
        Map<String, AbstractEntity> entityMap = entities != null ? entities : Map.of();
        Map<String, List<AbstractEntity>> alternates = alternatesPerScope != null ? alternatesPerScope : Map.of();

        List<String> scopesInOrder = option.getScopes().stream()
                .filter(s -> CommonConstants.ConfigOptionScopeOrder.getIndex(s) != null)
                .sorted(Comparator.comparingInt(CommonConstants.ConfigOptionScopeOrder::getIndex))
                .toList();

        String defaultValue = option.getDefaultValue();
        // One memoised scope read per resolution.
        ScopeValues scopeValues = new ScopeValues();

        String runningInherited = null;
        String runningInheritedFromScope = null;
        String runningInheritedFromEntityLabel = null;

        for (String scope : scopesInOrder) {
            boolean isApplication = "APPLICATION".equals(scope);
            boolean isCurrent = scope.equals(currentScope);

            // One level per entity at this scope; the primary goes first.
            AbstractEntity primary = entityMap.get(scope);
            String firstHitValue = null;
            String firstHitEntityLabel = null;
            if (primary != null || isApplication) {
                String explicit = lookupExplicitValue(option, scope, primary, scopeValues);
                String entityLabel = isApplication ? null : describeEntity(primary);
                levels.add(buildLevel(scope, entityLabel, explicit,
                        runningInherited, runningInheritedFromScope, runningInheritedFromEntityLabel,
                        defaultValue, isCurrent));
                if (explicit != null && firstHitValue == null) {
                    firstHitValue = explicit;
                    firstHitEntityLabel = entityLabel;
                }
            }

            // Alternates for the same scope, in list order.
            for (AbstractEntity alt : alternates.getOrDefault(scope, List.of())) {
                if (alt == null || alt == primary) continue;
                String explicit = lookupExplicitValue(option, scope, alt, scopeValues);
                String entityLabel = describeEntity(alt);
                levels.add(buildLevel(scope, entityLabel, explicit,
                        runningInherited, runningInheritedFromScope, runningInheritedFromEntityLabel,
                        defaultValue, false /* alternates are never "current" */));
                if (explicit != null && firstHitValue == null) {
                    firstHitValue = explicit;
                    firstHitEntityLabel = entityLabel;
                }
            }

            // Cascade: the first explicit value at this scope (primary first, then alternates)
            // replaces any value carried over from a lower scope.
            if (firstHitValue != null) {
                runningInherited = firstHitValue;
                runningInheritedFromScope = scope;
                runningInheritedFromEntityLabel = firstHitEntityLabel;
            }
        }

        return levels;
    }

    private ConfigInheritanceLevel buildLevel(String scope, String entityLabel,
                                             String explicit,
                                             String inheritedValue,
                                             String inheritedFromScope,
                                             String inheritedFromEntityLabel,
                                             String defaultValue, boolean current) {
        if (explicit != null) {
            return new ConfigInheritanceLevel(scope, entityLabel, explicit,
                    explicit, ConfigValueOrigin.EXPLICIT, null, null, current);
        }
        if (inheritedValue != null) {
            return new ConfigInheritanceLevel(scope, entityLabel, null,
                    inheritedValue, ConfigValueOrigin.INHERITED,
                    inheritedFromScope, inheritedFromEntityLabel, current);
        }
        if (defaultValue != null) {
            return new ConfigInheritanceLevel(scope, entityLabel, null,
                    defaultValue, ConfigValueOrigin.DEFAULT, null, null, current);
        }
        return new ConfigInheritanceLevel(scope, entityLabel, null,
                null, ConfigValueOrigin.NONE, null, null, current);
    }

    private String lookupExplicitValue(ConfigOption option, String scope, AbstractEntity entity, ScopeValues scopeValues) {
        var idPair = getScopeEntityTypeAndEntityId(scope, entity);
        return scopeValues.value(option.getName(), scope, idPair.fst, idPair.snd);
    }

    private String describeEntity(AbstractEntity entity) {
        if (entity == null) return null;
        if (entity instanceof Account account) return account.getName();
        if (entity instanceof User user) return user.getUsername();
        if (entity instanceof AccountUser accountUser) return accountUser.getUser() != null
                ? accountUser.getUser().getUsername() : "AccountUser " + accountUser.getId();
        if (entity instanceof UserGroup userGroup) return userGroup.getName();
        return entity.toString();
    }

    /**
     * Whether {@code option} must be presented read-only for {@code account}.
     * Asks the optional {@link ConfigReadOnlyPolicy}; without one nothing is read-only.
     */
    public boolean isConfigReadOnly(ConfigOption option, Account account) {
        ConfigReadOnlyPolicy policy = configReadOnlyPolicyProvider.getIfAvailable();
        return policy != null && policy.isReadOnly(option, account);
    }

    /**
     * i18n key for the tooltip explaining why a read-only {@code option} is locked. Without a policy it
     * returns the default "system-controlled" message key.
     */
    public String configReadOnlyReasonKey(ConfigOption option, Account account) {
        ConfigReadOnlyPolicy policy = configReadOnlyPolicyProvider.getIfAvailable();
        return policy != null ? policy.readOnlyReasonKey(option, account) : "config.main-system-controlled";
    }

    /**
     * Whether persisting {@code value} for {@code option} is allowed. Without a policy every write is allowed.
     */
    public boolean isConfigWriteAllowed(ConfigOption option, Account account, String value) {
        ConfigReadOnlyPolicy policy = configReadOnlyPolicyProvider.getIfAvailable();
        return policy == null || policy.allowsWrite(option, account, value);
    }

    /**
     * Persist {@code value} as the configuration of {@code option} at {@code scope} for
     * {@code scopeEntity}, in its own transaction.
     *
     * <p>Resolves the (entityType, entityId) from the scope/entity, upserts (or deletes on
     * {@code null}) the {@link Configuration} row, invalidates the config cache, notifies the option's
     * change listeners and fires a {@link ConfigurationPersistedEvent}.
     *
     * <p>Throws {@link IllegalStateException} when the write is not allowed by the read-only policy, and
     * {@link ConfigValidationException} when the option's validator rejects a non-blank value.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void saveConfigOption(ConfigOption option, String scope, Object scopeEntity, String value) {
        // Server-side enforcement of the read-only policy.
        Account guardAccount = (scopeEntity instanceof Account a) ? a : sessionService.getCurrentSessionAccount();
        if (!isConfigWriteAllowed(option, guardAccount, value)) {
            throw new IllegalStateException("Configuration option '" + option.getName() + "' is read-only in this system");
        }

        // Per-option validation for any non-blank value; a reset (value == null) carries no value to check.
        if (value != null && !value.isBlank() && option.getValidator() != null) {
            option.getValidator().validate(value).ifPresent(message -> {
                throw new ConfigValidationException(message);
            });
        }

        var entityTypeAndId = getScopeEntityTypeAndEntityId(scope, scopeEntity);
        String entityType = entityTypeAndId.fst;
        Long entityId = entityTypeAndId.snd;

        boolean reset = (value == null);
        List<Configuration> existing = (entityType == null)
                ? configurationRepository.findByNameAndScopeAndEntityTypeIsNullAndEntityIdIsNull(option.getName(), scope)
                : configurationRepository.findByNameAndScopeAndEntityTypeAndEntityId(option.getName(), scope, entityType, entityId);

        Configuration keep = existing.isEmpty() ? null : existing.get(0);
        if (existing.size() > 1) {
            // A normal write keeps one row; if duplicates exist, delete the extras rather than leave stale values.
            configurationRepository.deleteAll(existing.subList(1, existing.size()));
        }

        if (reset) {
            if (keep != null) {
                configurationRepository.delete(keep);
            }
        } else if (keep != null) {
            keep.setValue(value);
            keep.setDataType(option.getDataType());
            configurationRepository.save(keep);
        } else {
            Configuration configuration = new Configuration();
            configuration.setName(option.getName());
            configuration.setValue(value);
            configuration.setDataType(option.getDataType());
            configuration.setScope(scope);
            configuration.setEntityType(entityType);
            configuration.setEntityId(entityId);
            configurationRepository.save(configuration);
        }

        self.invalidateCache(scope, entityType, entityId);

        // Resolve the account context for listeners.
        Account contextAccount = (scopeEntity instanceof Account a) ? a : sessionService.getCurrentSessionAccount();

        // Per-option change callbacks run synchronously.
        if (option.getConfigOptionChangedListeners() != null) {
            for (ConfigOptionChangedListener listener : option.getConfigOptionChangedListeners()) {
                listener.onChange(option, contextAccount);
            }
        }

        // Kept last so any event listener sees the already-updated DB / cache state.
        configurationEventBus.fire(new ConfigurationPersistedEvent(
                option, scope, entityType, entityId, value, reset));
    }

    /**
     * Loads an {@link Account} into a {@linkplain ConfigurationContext scope-entity context} inside a
     * read transaction.
     */
    @Transactional(readOnly = true)
    public ConfigurationContext loadAccountContext(Long accountId) {
        Account account = accountRepository.findById(accountId).orElseThrow();
        Map<String, AbstractEntity> entities = new HashMap<>();
        entities.put("ACCOUNT", account);
        return new ConfigurationContext(account, entities);
    }

    /**
     * Loads an {@link AccountUser} into a {@linkplain ConfigurationContext scope-entity context}
     * (account user, its account, its user and its user groups) inside a read transaction.
     */
    @Transactional(readOnly = true)
    public ConfigurationContext loadAccountUserContext(Long accountUserId) {
        AccountUser accountUser = accountUserRepository.findById(accountUserId).orElseThrow();
        Map<String, AbstractEntity> entities = new HashMap<>();
        entities.put("ACCOUNT_USER", accountUser);
        if (accountUser.getAccount() != null) entities.put("ACCOUNT", accountUser.getAccount());
        if (accountUser.getUser() != null) entities.put("USER", accountUser.getUser());
        // The first group is the primary ACCOUNT_USER_GROUP entity; all groups are also passed as
        // alternates, so the cascade can fall back to a sibling group that carries an explicit value.
        Map<String, List<AbstractEntity>> alternates = new HashMap<>();
        if (accountUser.getUserGroupMemberships() != null && !accountUser.getUserGroupMemberships().isEmpty()) {
            List<AbstractEntity> groups = new ArrayList<>();
            accountUser.getUserGroupMemberships().forEach(m -> {
                if (m.getGroup() != null) groups.add(m.getGroup());
            });
            if (!groups.isEmpty()) {
                alternates.put("ACCOUNT_USER_GROUP", groups);
                entities.put("ACCOUNT_USER_GROUP", groups.get(0));
            }
        }
        return new ConfigurationContext(accountUser.getAccount(), entities, alternates);
    }

    /**
     * Loads a {@link UserGroup} (and the account for {@code accountId}, when given and found) into a
     * {@linkplain ConfigurationContext scope-entity context} inside a read transaction.
     */
    @Transactional(readOnly = true)
    public ConfigurationContext loadUserGroupContext(Long userGroupId, Long accountId) {
        UserGroup userGroup = userGroupRepository.findById(userGroupId).orElseThrow();
        Account account = accountId != null ? accountRepository.findById(accountId).orElse(null) : null;
        Map<String, AbstractEntity> entities = new HashMap<>();
        entities.put("ACCOUNT_USER_GROUP", userGroup);
        if (account != null) entities.put("ACCOUNT", account);
        return new ConfigurationContext(account, entities);
    }

    public ConfigConfiguration getConfigConfiguration() {
        return configConfiguration;
    }

    public void renameConfigurations(String name, String newName) {
        List<Configuration> list = configurationRepository.findAllByName(name);
        for (Configuration config : list) {
            config.setName(newName);
        }
        configurationRepository.saveAll(list);
    }
}
