/*
 * Describes when a config option applies: a controlling option name and the values that satisfy
 * it, plus optional alternatives that make an any-of condition. The compact constructor flattens
 * the alternatives, so nested any-of groups collapse into one flat list. conditions() then returns
 * the primary condition followed by those alternatives, and the evaluator passes when any one of
 * them matches.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public record ConfigDependency(String controllingOptionName, Set<String> acceptedValues, List<ConfigDependency> alternatives) implements Serializable {
    public ConfigDependency {
        // Set.copyOf gives an immutable set and rejects null elements; the order of a
        // LinkedHashSet passed in by of() is not kept.
        acceptedValues = acceptedValues == null ? Set.of() : Set.copyOf(acceptedValues);
        alternatives = flatten(alternatives);
        // Without this check, an any-of could have an unnamed primary condition in front of its
        // alternatives.
        if (!alternatives.isEmpty() && (controllingOptionName == null || controllingOptionName.isBlank())) {
            throw new IllegalArgumentException("an any-of dependency needs a primary controlling option name");
        }
    }

    public ConfigDependency(String controllingOptionName, Set<String> acceptedValues) {
        this(controllingOptionName, acceptedValues, List.of());
    }

    public static ConfigDependency of(String optionName, String... values) {
        return new ConfigDependency(optionName, values == null ? Set.of() : new LinkedHashSet<>(Arrays.asList(values)));
    }

    public static ConfigDependency anyOf(ConfigDependency... alternatives) {
        List<ConfigDependency> conditions = flatten(alternatives == null ? List.of() : Arrays.asList(alternatives));
        if (conditions.isEmpty()) {
            throw new IllegalArgumentException("anyOf requires at least one alternative");
        }
        // The first flattened condition becomes the primary. For example, anyOf(of("A","X"),
        // of("B","Y")) gives primary A with the single alternative B.
        ConfigDependency primary = conditions.get(0);
        return new ConfigDependency(primary.controllingOptionName(), primary.acceptedValues(), conditions.subList(1, conditions.size()));
    }

    /**
     * Each name must hold the value TRUE; the evaluator compares values ignoring case, so "true"
     * also matches.
     */
    public static ConfigDependency anyTrue(String... booleanOptionNames) {
        if (booleanOptionNames == null || booleanOptionNames.length == 0) {
            throw new IllegalArgumentException("anyTrue requires at least one option name");
        }
        return anyOf(Arrays.stream(booleanOptionNames)
                .map(name -> ConfigDependency.of(name, "TRUE"))
                .toArray(ConfigDependency[]::new));
    }

    public List<ConfigDependency> conditions() {
        if (alternatives.isEmpty()) {
            return List.of(this);
        }
        List<ConfigDependency> conditions = new ArrayList<>(1 + alternatives.size());
        // The primary is rebuilt without alternatives, so flattening it does not pull the
        // alternatives in a second time.
        conditions.add(new ConfigDependency(controllingOptionName, acceptedValues));
        conditions.addAll(alternatives);
        return List.copyOf(conditions);
    }

    public Set<String> controllingOptionNames() {
        Set<String> names = new LinkedHashSet<>();
        for (ConfigDependency condition : conditions()) {
            if (condition.controllingOptionName() != null) {
                names.add(condition.controllingOptionName());
            }
        }
        return names;
    }

    public boolean isAnyOf() {
        return !alternatives.isEmpty();
    }

    /**
     * Null entries are dropped and each dependency expands to its conditions, so an any-of nested
     * inside another adds its primary and its alternatives side by side.
     */
    private static List<ConfigDependency> flatten(List<ConfigDependency> dependencies) {
        if (dependencies == null || dependencies.isEmpty()) {
            return List.of();
        }
        List<ConfigDependency> flat = new ArrayList<>();
        for (ConfigDependency dependency : dependencies) {
            if (dependency != null) {
                flat.addAll(dependency.conditions());
            }
        }
        return List.copyOf(flat);
    }
}
