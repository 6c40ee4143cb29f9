package be.tallenex.vaadincommon.core.config.configoptions;

/**
 * One layer of the per-scope inheritance chain of a config option.
 *
 * @param scope        scope key
 * @param entityLabel  label for the scope entity
 * @param explicitValue the value explicitly set at this scope, if any
 * @param effectiveValue the value in effect at this scope after inheritance
 * @param effectiveOrigin where the effective value comes from
 * @param inheritedFromScope scope key the effective value was inherited from
 * @param inheritedFromEntityLabel label for the upstream scope entity
 * @param currentScope whether this level is the scope currently being edited
 */
public record ConfigInheritanceLevel(
        String scope,
        String entityLabel,
        String explicitValue,
        String effectiveValue,
        ConfigValueOrigin effectiveOrigin,
        String inheritedFromScope,
        String inheritedFromEntityLabel,
        boolean currentScope) {
}
