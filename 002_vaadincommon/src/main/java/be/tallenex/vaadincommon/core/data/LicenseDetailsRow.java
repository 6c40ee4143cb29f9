package be.tallenex.vaadincommon.core.data;

import java.time.LocalDate;

/**
 * A lightweight slice of a single {@link License}.
 *
 * @param id              license id
 * @param status          current lifecycle status
 * @param startDate       term start
 * @param endDate         term end
 * @param dimensionCounts per-dimension record counts as a JSON string (parsed via {@link DimensionCounts#parse})
 */
public record LicenseDetailsRow(
        Long id,
        LicenseStatus status,
        LocalDate startDate,
        LocalDate endDate,
        String dimensionCounts
) {
}
