package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.dto.EffectivePermissionEntryDTO;
import be.tallenex.vaadincommon.core.security.CommonPermissions;
import be.tallenex.vaadincommon.core.util.NameOrder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The attribution of effective permissions, and why a permission is inactive under the licence.
 */
final class EffectivePermissions {

    /**
     * One permission grant.
     *
     * @param roleName   the granting role
     * @param groupName  the enrolling group, null for a direct role
     * @param permission the granted permission; rows without one are ignored
     */
    record Row(String roleName, String groupName, String permission) {
    }

    private EffectivePermissions() {
    }

    /**
     * One entry per permission, sorted by permission, its sources sorted: first the direct roles
     * (no group), then by group name, then by role name.
     *
     * @param memberGrantable the member's or group's licence grantables; null when no such limit applies
     */
    static List<EffectivePermissionEntryDTO> compute(List<Row> rows,
                                                     Set<String> accountGrantable,
                                                     Set<String> memberGrantable) {
        // The TreeMap orders the entries by permission name.
        Map<String, Set<EffectivePermissionEntryDTO.Source>> byPermission = new TreeMap<>();
        rows.stream()
                .filter(row -> row.permission() != null) // A row without a permission grants nothing.
                .sorted(Comparator.<Row, Boolean>comparing(row -> row.groupName() != null)
                        .thenComparing(NameOrder.byName(Row::groupName))
                        .thenComparing(NameOrder.byName(Row::roleName)))
                .forEach(row -> byPermission
                        .computeIfAbsent(row.permission(), p -> new LinkedHashSet<>())
                        .add(new EffectivePermissionEntryDTO.Source(row.roleName(), row.groupName())));

        List<EffectivePermissionEntryDTO> entries = new ArrayList<>();
        byPermission.forEach((permission, sources) -> entries.add(new EffectivePermissionEntryDTO(
                permission, List.copyOf(sources), inactiveReason(permission, accountGrantable, memberGrantable))));
        return entries;
    }

    private static EffectivePermissionEntryDTO.InactiveReason inactiveReason(
            String permission, Set<String> accountGrantable, Set<String> memberGrantable) {
        // An empty account set means no limit; common permissions are never limited.
        if (accountGrantable.isEmpty() || CommonPermissions.getAll().contains(permission)) {
            return null;
        }
        // Not being on offer is reported before being outside the own licence.
        if (!accountGrantable.contains(permission)) {
            return EffectivePermissionEntryDTO.InactiveReason.NOT_ON_OFFER;
        }
        // A null memberGrantable means no licence limit applies.
        if (memberGrantable != null
                && UserService.outsideOwnLicence(permission, accountGrantable, memberGrantable)) {
            return EffectivePermissionEntryDTO.InactiveReason.OUTSIDE_OWN_LICENCE;
        }
        return null;
    }
}
