package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.Account;

import java.util.Map;
import java.util.Optional;

/**
 * Source of a preselection prefilling the license purchase dialog for an account.
 */
@FunctionalInterface
public interface LicensePreselectionProvider {

    /**
     * A preselection.
     *
     * @param formulaName the formula's name
     * @param dimensionCounts dimension name to count; {@code null} becomes an empty map
     * @param durationMonths the duration in months, may be {@code null}
     */
    public record LicensePreselection(String formulaName, Map<String, Integer> dimensionCounts,
                                      Integer durationMonths) {
        public LicensePreselection {
            // A null map becomes empty; any other map is copied into an unmodifiable one, so later
            // changes to the caller's map don't show, and null keys or values throw.
            dimensionCounts = dimensionCounts == null ? Map.of() : Map.copyOf(dimensionCounts);
        }
    }

    /**
     * The preselection for the account, or empty when not applicable.
     */
    Optional<LicensePreselection> forAccount(Account account);
}
