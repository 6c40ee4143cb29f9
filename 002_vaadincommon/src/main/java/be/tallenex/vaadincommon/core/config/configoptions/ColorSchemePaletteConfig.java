package be.tallenex.vaadincommon.core.config.configoptions;

import com.vaadin.flow.component.UI;

/**
 * Config option that names the active palette for the current {@code UI},
 * applied via a {@code data-aura-scheme} attribute on {@code <html>}.
 *
 * <p>Resolution rules:
 * <ul>
 *   <li>missing / blank → {@code "default"}</li>
 *   <li>any other string → applied (trimmed) as {@code data-aura-scheme="<value>"}</li>
 * </ul>
 */
public final class ColorSchemePaletteConfig {

    public static final String OPTION_NAME = "color-scheme";
    public static final String DEFAULT = "default";
    public static final String ATTRIBUTE = "data-aura-scheme";

    /**
     * Holds only static members and is never instantiated.
     */
    private ColorSchemePaletteConfig() {
    }

    /**
     * Resolve a {@link ContextProperties} bag to the palette name. Never
     * {@code null}; the default ({@value #DEFAULT}) is returned when no
     * override is set.
     */
    public static String resolve(ContextProperties properties) {
        if (properties == null) {
            return DEFAULT;
        }
        String raw = properties.getString(OPTION_NAME);
        if (raw == null || raw.isBlank()) {
            return DEFAULT;
        }
        // Surrounding whitespace is dropped, so " ocean " applies as "ocean" and " default "
        // counts as the default.
        return raw.trim();
    }

    /**
     * Apply the resolved palette to the supplied {@code UI}'s document
     * element: the attribute is removed for the default palette and set otherwise.
     */
    public static void apply(UI ui, ContextProperties properties) {
        if (ui == null) {
            return;
        }
        String scheme = resolve(properties);
        // The default removes the attribute instead of writing "default". This clears a palette
        // set by an earlier call on the same page.
        if (DEFAULT.equals(scheme)) {
            // The attribute name and value go in as $0/$1 script arguments, not as text inside the
            // script.
            ui.getPage().executeJs(
                    "document.documentElement.removeAttribute($0)", ATTRIBUTE);
        } else {
            ui.getPage().executeJs(
                    "document.documentElement.setAttribute($0, $1)", ATTRIBUTE, scheme);
        }
    }
}
