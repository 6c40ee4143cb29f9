package be.tallenex.vaadincommon.core.config.configoptions;

import com.vaadin.flow.component.page.ColorScheme;

import java.util.Optional;

/**
 * Config option that drives the color scheme (light / dark) for the current {@code UI}.
 *
 * <p>Resolution rules:
 * <ul>
 *   <li>{@code dark-mode=true} → {@link ColorScheme.Value#DARK}</li>
 *   <li>{@code dark-mode=false} → empty (no color scheme override)</li>
 *   <li>otherwise the value is parsed via {@link ColorScheme.Value#valueOf(String)};
 *       {@link ColorScheme.Value#NORMAL} or an unknown name → empty</li>
 *   <li>missing / blank → empty (no color scheme override)</li>
 * </ul>
 */
public final class ColorSchemeConfig {

    public static final String OPTION_NAME = "dark-mode";

    /**
     * Holds only static members and is never instantiated.
     */
    private ColorSchemeConfig() {
    }

    /**
     * Resolve a {@link ContextProperties} bag to the color scheme to
     * apply, or {@link Optional#empty()} when no override should be applied.
     */
    public static Optional<ColorScheme.Value> resolve(ContextProperties properties) {
        if (properties == null) {
            return Optional.empty();
        }
        String raw = properties.getString(OPTION_NAME);
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // "true" and "false" are matched ignoring case. This check must run before valueOf, which
        // needs an exact constant name.
        if ("true".equalsIgnoreCase(raw)) {
            return Optional.of(ColorScheme.Value.DARK);
        }
        if ("false".equalsIgnoreCase(raw)) {
            return Optional.empty();
        }
        try {
            // Any other spelling, such as lower case, throws here and resolves to empty, the same
            // as an unknown name.
            ColorScheme.Value value = ColorScheme.Value.valueOf(raw);
            return value == ColorScheme.Value.NORMAL ? Optional.empty() : Optional.of(value);
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
