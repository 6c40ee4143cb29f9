package be.tallenex.vaadincommon.core.config.configoptions;

/**
 * Where a resolved value came from, as carried in ConfigInheritanceLevel.effectiveOrigin.
 */
public enum ConfigValueOrigin {
    /** Value is set on the queried scope. */
    EXPLICIT,
    /** Value is inherited from a parent scope — not explicitly set at this scope. */
    INHERITED,
    /** No value set anywhere; using the option's default. */
    DEFAULT,
    /** A feature was disabled and a fallback value was returned. */
    FEATURE_FALLBACK,
    /** A feature was disabled and the value was resolved to a forced value. */
    FEATURE_FORCED,
    /** No value, no default — effectively unset. */
    NONE
}
