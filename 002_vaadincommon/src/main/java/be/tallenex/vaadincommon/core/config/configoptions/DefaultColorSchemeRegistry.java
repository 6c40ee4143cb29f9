/*
 * Lists the color scheme names that can be chosen: "default" first, then the two built-in names,
 * then any configured names, with duplicates removed.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import be.tallenex.vaadincommon.core.config.ColorSchemeProperties;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DefaultColorSchemeRegistry implements ColorSchemeRegistry {

    public static final List<String> BUILT_IN = List.of("ocean", "forest");

    private final ColorSchemeProperties properties;

    public DefaultColorSchemeRegistry(ColorSchemeProperties properties) {
        this.properties = properties;
    }

    @Override
    public List<String> getSchemeNames() {
        // Keeps first-insertion order and drops repeats, e.g. configured [" ocean ", "sunset", ""]
        // gives [default, ocean, forest, sunset].
        Set<String> names = new LinkedHashSet<>();
        names.add("default");
        names.addAll(BUILT_IN);
        if (properties != null && properties.getColorSchemes() != null) {
            for (String name : properties.getColorSchemes()) {
                // Blank entries are skipped; others are trimmed before adding.
                if (name != null && !name.isBlank()) {
                    names.add(name.trim());
                }
            }
        }
        return new ArrayList<>(names);
    }
}
