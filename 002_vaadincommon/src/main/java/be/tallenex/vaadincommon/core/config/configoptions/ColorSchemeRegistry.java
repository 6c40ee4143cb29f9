package be.tallenex.vaadincommon.core.config.configoptions;

import java.util.List;

/**
 * Advertises the palette names an application supports for the
 * {@code data-aura-scheme} attribute (see {@link ColorSchemePaletteConfig}).
 */
public interface ColorSchemeRegistry {

    /**
     * @return ordered list of palette names
     */
    List<String> getSchemeNames();
}
