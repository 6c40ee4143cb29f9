/*
 * Immutable summary of a user's effective permissions plus administrator and login flags.
 */
package be.tallenex.vaadincommon.core.dto;

import java.util.List;

public record EffectivePermissionsDTO(
        boolean administrator,
        boolean loginAllowed,
        List<EffectivePermissionEntryDTO> entries
) {}
