/*
 * Spring Data repository for SubscriptionFormula, mixing derived queries with JPQL. It looks
 * formulas up by name, active flag and configuration, finds formulas that have a given feature
 * through a join over the features collection, and offers paged, case-insensitive text search over
 * name and description.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SubscriptionFormulaRepository extends AbstractRepository<SubscriptionFormula> {

    Optional<SubscriptionFormula> findByName(String name);

    List<SubscriptionFormula> findByActiveTrue();

    /**
     * The inner join restricts results to formulas whose features collection contains this exact
     * item.
     */
    @Query("SELECT sf FROM SubscriptionFormula sf JOIN sf.features f WHERE f = :feature")
    List<SubscriptionFormula> findByFeature(@Param("feature") ApplicationListItem feature);

    /**
     * Matches on the feature's value string instead of the item itself; there is no DISTINCT, so a
     * formula with two features of that value is returned twice.
     */
    @Query("SELECT sf FROM SubscriptionFormula sf JOIN sf.features f WHERE f.value = :featureValue")
    List<SubscriptionFormula> findByFeatureValue(@Param("featureValue") String featureValue);

    /**
     * Either argument matching as a substring selects the row.
     */
    Page<SubscriptionFormula> findByNameContainingIgnoreCaseOrDescriptionContainingIgnoreCase(String name, String description, Pageable pageable);

    List<SubscriptionFormula> findByActiveTrueAndSubscriptionConfiguration(SubscriptionConfiguration subscriptionConfiguration);

    List<SubscriptionFormula> findBySubscriptionConfiguration(SubscriptionConfiguration subscriptionConfiguration);

    Page<SubscriptionFormula> findBySubscriptionConfigurationId(Long subscriptionConfigurationId, Pageable pageable);

    /**
     * The parentheses keep the configuration filter on both text branches, which the derived-name
     * form would not. The name and description terms are separate parameters, so callers pass the
     * search text twice.
     */
    @Query("SELECT sf FROM SubscriptionFormula sf WHERE sf.subscriptionConfiguration.id = ?1 AND (UPPER(sf.name) LIKE UPPER(CONCAT('%', ?2, '%')) OR UPPER(sf.description) LIKE UPPER(CONCAT('%', ?3, '%')))")
    Page<SubscriptionFormula> findBySubscriptionConfigurationIdAndNameContainingIgnoreCaseOrDescriptionContainingIgnoreCase(Long subscriptionConfigurationId, String name, String description, Pageable pageable);

}
