/*
 * Immutable record of one permission: the roles and groups that grant it, and an optional reason
 * why it is inactive.
 */
package be.tallenex.vaadincommon.core.dto;

import java.util.List;

public record EffectivePermissionEntryDTO(
        String permission,
        List<Source> sources,
        InactiveReason inactiveReason
) {
    public enum InactiveReason {
        NOT_ON_OFFER,
        OUTSIDE_OWN_LICENCE
    }

    /**
     * A permission counts as active only when no inactive reason is set.
     */
    public boolean active() {
        return inactiveReason == null;
    }

    public record Source(String roleName, String groupName) {}
}
