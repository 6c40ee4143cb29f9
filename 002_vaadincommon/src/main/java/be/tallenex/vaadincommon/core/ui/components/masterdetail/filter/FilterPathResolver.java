package be.tallenex.vaadincommon.core.ui.components.masterdetail.filter;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;

import java.util.Map;

/**
 * Translates a logical filter {@code key} into a root-relative {@link Path}.
 *
 * <p>Use {@link #dotted()} when the key already is a walkable dotted path, or {@link #of(Map)} when a key
 * is an alias for an underlying path.
 */
@FunctionalInterface
public interface FilterPathResolver {

    Path<?> resolve(Root<?> root, String key);

    /**
     * Walks the dotted key directly from the root ({@code "a.b.c"} → {@code root.get("a").get("b").get("c")}).
     */
    static FilterPathResolver dotted() {
        return (root, key) -> walk(root, key);
    }

    /**
     * Maps each key to its underlying entity path; unmapped keys fall back to the dotted walk.
     */
    static FilterPathResolver of(Map<String, String> keyToPath) {
        // Alias targets must themselves be dotted paths; a key with no alias is walked exactly as
        // given.
        return (root, key) -> walk(root, keyToPath.getOrDefault(key, key));
    }

    private static Path<?> walk(Root<?> root, String dottedPath) {
        Path<?> path = root;
        // The dot is escaped because split takes a regex. JPA's Path.get throws
        // IllegalArgumentException for an unknown attribute name.
        for (String part : dottedPath.split("\\.")) {
            path = path.get(part);
        }
        return path;
    }
}
