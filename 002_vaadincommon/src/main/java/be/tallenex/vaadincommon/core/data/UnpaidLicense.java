/*
 * One license with its account, period and price, grouped into a single value.
 */
package be.tallenex.vaadincommon.core.data;

import java.math.BigDecimal;
import java.time.LocalDate;

public record UnpaidLicense(
        Long licenseId,
        Long accountId,
        LocalDate startDate,
        LocalDate endDate,
        BigDecimal price) {
}
