/*
 * Decides which config options and categories are active, given the current values of the
 * controlling options. A dependency passes when any of its conditions passes, and a condition
 * whose controller is not among the known names always passes. Visible categories are those that
 * hold a visible, satisfied option and whose own dependency chain holds; all their ancestors are
 * added too. Deactivation is repeated pass after pass until no further option drops out.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Pure, stateless interpretation of {@link ConfigDependency} cascading specs.
 *
 * A dependency is evaluated against the controller's current value; a condition whose
 * controlling option is unknown is treated as satisfied.
 */
public final class ConfigDependencyEvaluator {

    private ConfigDependencyEvaluator() {
    }

    public static boolean isSatisfied(
            ConfigDependency dep,
            Map<String, String> controllingValues,
            Set<String> knownOptionNames) {
        // A missing dependency always counts as met.
        if (dep == null) {
            return true;
        }
        for (ConfigDependency condition : dep.conditions()) {
            if (isConditionSatisfied(condition, controllingValues, knownOptionNames)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isConditionSatisfied(
            ConfigDependency condition,
            Map<String, String> controllingValues,
            Set<String> knownOptionNames) {
        // A null set of known names makes every condition pass, not only those on unknown
        // controllers.
        if (knownOptionNames == null || !knownOptionNames.contains(condition.controllingOptionName())) {
            return true;
        }
        String value = controllingValues == null ? null : controllingValues.get(condition.controllingOptionName());
        // A missing or null controller value fails. Otherwise the value must equal one accepted
        // value, ignoring case, so an empty accepted set never passes.
        return value != null && condition.acceptedValues().stream()
                .anyMatch(accepted -> value.equalsIgnoreCase(accepted));
    }

    public static Set<ConfigCategory> computeVisibleCategories(
            Collection<ConfigCategory> categories,
            Collection<ConfigOption> options,
            Predicate<ConfigOption> optionVisible,
            Map<String, String> controllingValues,
            Set<String> knownOptionNames) {
        if (categories == null || categories.isEmpty() || options == null || options.isEmpty()) {
            return Set.of();
        }
        // Categories are matched by name, not by identity, so separate instances with the same
        // name count as one.
        Set<String> namesWithActiveOption = new HashSet<>();
        for (ConfigOption option : options) {
            ConfigCategory category = option.getCategory();
            // Options without a category are skipped. Once a category name has an active option,
            // its remaining options are not tested.
            if (category == null || namesWithActiveOption.contains(category.getName())) {
                continue;
            }
            if ((optionVisible == null || optionVisible.test(option))
                    && isSatisfied(option.getDependency(), controllingValues, knownOptionNames)) {
                namesWithActiveOption.add(category.getName());
            }
        }
        Set<String> visibleNames = new HashSet<>();
        for (ConfigCategory category : categories) {
            if (namesWithActiveOption.contains(category.getName())
                    && isCategoryChainSatisfied(category, controllingValues, knownOptionNames)) {
                // Ancestors are added even when they hold no active option, which keeps the path
                // from the root to the category visible.
                for (ConfigCategory current = category; current != null; current = current.getParentCategory()) {
                    visibleNames.add(current.getName());
                }
            }
        }
        // Only instances from the input collection are returned; an ancestor name that matches
        // none of them adds nothing.
        Set<ConfigCategory> visible = new HashSet<>();
        for (ConfigCategory category : categories) {
            if (visibleNames.contains(category.getName())) {
                visible.add(category);
            }
        }
        return visible;
    }

    private static boolean isCategoryChainSatisfied(
            ConfigCategory category,
            Map<String, String> controllingValues,
            Set<String> knownOptionNames) {
        // A null category yields true, so an option without a category depends only on its own
        // dependency.
        for (ConfigCategory current = category; current != null; current = current.getParentCategory()) {
            if (!isSatisfied(current.getDependency(), controllingValues, knownOptionNames)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The fixpoint set of <b>deactivated</b> options -- those whose own dependency (or
     * category chain) is not satisfied once cascading deactivation is accounted for. Iteratively drops a
     * deactivated controller's value and re-evaluates dependants to a fixpoint, so a transitive A-&gt;B-&gt;C
     * deactivation cascades regardless of declaration order.
     */
    public static Set<String> computeDeactivatedOptionNames(
            Collection<ConfigOption> options,
            Map<String, String> rawControllingValues,
            Set<String> knownOptionNames) {
        if (options == null || options.isEmpty()) {
            return Set.of();
        }
        // The copy leaves the caller's map unchanged while the values of deactivated controllers
        // are cleared.
        Map<String, String> values = rawControllingValues == null ? new HashMap<>() : new HashMap<>(rawControllingValues);
        Set<String> deactivated = new HashSet<>();
        boolean changed = true;
        // Each pass either deactivates at least one more option or ends the loop, so there are at
        // most one more pass than there are options.
        while (changed) {
            changed = false;
            for (ConfigOption option : options) {
                String name = option.getName();
                if (deactivated.contains(name)) {
                    continue;
                }
                if (!isOptionActive(option, values, knownOptionNames)) {
                    deactivated.add(name);
                    // Nulling the stored value makes dependants of this controller fail on the
                    // next pass. A controller with no entry already fails them.
                    if (values.containsKey(name)) {
                        values.put(name, null);
                    }
                    changed = true;
                }
            }
        }
        return deactivated;
    }

    private static boolean isOptionActive(
            ConfigOption option,
            Map<String, String> controllingValues,
            Set<String> knownOptionNames) {
        return isSatisfied(option.getDependency(), controllingValues, knownOptionNames)
                && isCategoryChainSatisfied(option.getCategory(), controllingValues, knownOptionNames);
    }
}
