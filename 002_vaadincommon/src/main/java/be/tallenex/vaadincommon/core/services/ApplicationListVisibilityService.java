package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigDependency;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigDependencyEvaluator;
import be.tallenex.vaadincommon.core.config.configoptions.ContextProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.stereotype.Service;

/**
 * Decides whether an application list is shown for an account: a list is shown only when every
 * condition it declares (visibility rule, config dependency) is satisfied. A thrown exception
 * never hides a list: a failing rule predicate or failed property resolution leaves the list
 * visible.
 */
@Service
public class ApplicationListVisibilityService {

    private final ApplicationListService applicationListService;
    private final AccountService accountService;
    private final ConfigurationService configurationService;
    private final CommonApplicationProperties applicationProperties;

    public ApplicationListVisibilityService(ApplicationListService applicationListService,
                                            AccountService accountService,
                                            ConfigurationService configurationService,
                                            CommonApplicationProperties applicationProperties) {
        this.applicationListService = applicationListService;
        this.accountService = accountService;
        this.configurationService = configurationService;
        this.applicationProperties = applicationProperties;
    }

    /**
     * Whether the account has at least one visible application list. A null accountId counts as
     * having visible lists.
     */
    public boolean hasVisibleLists(Long accountId) {
        if (accountId == null) {
            return true;
        }
        ContextProperties properties = loadAccountProperties(accountId);
        // An account with no list codes has no visible lists. anyMatch stops at the first visible
        // list.
        return applicationListService.getListCodesOfAccount(accountId).stream()
                .anyMatch(code -> isListVisible(code, accountId, properties));
    }

    /** Whether the list with the given code is shown for the account. */
    public boolean isListVisible(String listCode, Long accountId, ContextProperties properties) {
        // A null account shows every list, the same as in hasVisibleLists.
        if (accountId == null) {
            return true;
        }
        // The dependency is evaluated only when the visibility rule passes.
        return isVisibilityRuleSatisfied(listCode, properties) && isDependencySatisfied(listCode, accountId, properties);
    }

    /**
     * Resolved configuration properties of the account. Null when no visibility rules or
     * dependencies are configured, when the account is unknown, or when resolution fails.
     */
    public ContextProperties loadAccountProperties(Long accountId) {
        // With no rules and no dependencies there is nothing to evaluate, so properties are not
        // loaded. A null result makes every rule check pass.
        if (accountId == null
                || (configurationService.getConfigConfiguration().getApplicationListVisibilityRules().isEmpty()
                && configurationService.getConfigConfiguration().getApplicationListDependencies().isEmpty())) {
            return null;
        }
        try {
            return accountService.getById(accountId)
                    .map(account -> new ContextProperties(configurationService.loadProperties(account, true)))
                    .orElse(null);
        } catch (RuntimeException e) {
            // A resolution failure gives null, which counts as not evaluable, so lists stay
            // visible.
            return null;
        }
    }

    private boolean isVisibilityRuleSatisfied(String listCode, ContextProperties properties) {
        Predicate<ContextProperties> rule = configurationService.getConfigConfiguration()
                .getApplicationListVisibilityRules().get(listCode);
        // With no rule, or no properties to test it against, the list is shown.
        if (rule == null || properties == null) {
            return true;
        }
        try {
            return rule.test(properties);
        } catch (RuntimeException e) {
            return true;
        }
    }

    private boolean isDependencySatisfied(String listCode, Long accountId, ContextProperties properties) {
        ConfigDependency dep = configurationService.getConfigConfiguration()
                .getApplicationListDependencies().get(listCode);
        if (dep == null) {
            return true;
        }
        Set<String> known = configurationService.getConfigConfiguration().getConfigOptions().keySet();
        Map<String, String> values;
        // License mode reads values from the already loaded properties. Otherwise each controlling
        // option is queried on its own.
        if (applicationProperties.isLicenseRequired()) {
            // properties is null when they failed to load; not evaluable ⇒ the list is shown.
            if (properties == null) {
                return true;
            }
            values = controllingValuesFromProperties(dep, known, properties);
        } else {
            values = controllingValuesPerOption(dep, known, accountId);
            // Null means a lookup failed. An empty map means nothing resolved, and it is still
            // evaluated.
            if (values == null) {
                return true;
            }
        }
        return ConfigDependencyEvaluator.isSatisfied(dep, values, known);
    }

    /**
     * Per known controlling option the account's value via
     * {@code ConfigurationService#getAccountProperty}. Null when resolution fails — not evaluable,
     * so the caller shows the list.
     */
    private Map<String, String> controllingValuesPerOption(ConfigDependency dep, Set<String> known, Long accountId) {
        Map<String, String> values = new HashMap<>();
        for (String optionName : dep.controllingOptionNames()) {
            // Options that are not known configuration options get no value, the same as in
            // license mode.
            if (!known.contains(optionName)) {
                continue;
            }
            try {
                Object resolved = configurationService.getAccountProperty(optionName, accountId);
                // A null value is left out of the map instead of being stored as the text "null".
                if (resolved != null) {
                    values.put(optionName, String.valueOf(resolved));
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
        return values;
    }

    /**
     * License mode: controlling option values taken from the already loaded account properties.
     */
    private Map<String, String> controllingValuesFromProperties(ConfigDependency dep,
                                                                Set<String> known,
                                                                ContextProperties properties) {
        // A null property map is treated as empty, so every controlling value is absent.
        Map<String, Object> resolved = properties.get() == null ? Map.of() : properties.get();
        Map<String, String> values = new HashMap<>();
        for (String optionName : dep.controllingOptionNames()) {
            Object value = known.contains(optionName) ? resolved.get(optionName) : null;
            if (value != null) {
                values.put(optionName, String.valueOf(value));
            }
        }
        return values;
    }
}
