/*
 * Immutable record of a resolved configuration value together with its ConfigValueOrigin, built
 * through one static factory per origin. Only inherited() fills originScope with the scope the
 * value came from; every other factory leaves it null.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

public record ResolvedConfigValue(
    String value,
    ConfigValueOrigin origin,
    String originScope
) {
    public static ResolvedConfigValue explicit(String value) {
        return new ResolvedConfigValue(value, ConfigValueOrigin.EXPLICIT, null);
    }

    public static ResolvedConfigValue inherited(String value, String fromScope) {
        return new ResolvedConfigValue(value, ConfigValueOrigin.INHERITED, fromScope);
    }

    public static ResolvedConfigValue defaultValue(String value) {
        return new ResolvedConfigValue(value, ConfigValueOrigin.DEFAULT, null);
    }

    public static ResolvedConfigValue featureFallback(String value) {
        return new ResolvedConfigValue(value, ConfigValueOrigin.FEATURE_FALLBACK, null);
    }

    public static ResolvedConfigValue featureForced(String value) {
        return new ResolvedConfigValue(value, ConfigValueOrigin.FEATURE_FORCED, null);
    }

    /**
     * Pairs a null value with origin NONE to signal that no value was resolved.
     */
    public static ResolvedConfigValue none() {
        return new ResolvedConfigValue(null, ConfigValueOrigin.NONE, null);
    }
}
