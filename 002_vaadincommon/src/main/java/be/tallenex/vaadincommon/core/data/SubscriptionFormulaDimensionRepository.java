/*
 * Lists a formula's dimension rows by displayOrder, looked up by entity or by id, and deletes
 * them. Derived deletes remove each loaded row, so the removal cascades to its price tiers.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.List;

public interface SubscriptionFormulaDimensionRepository extends AbstractRepository<SubscriptionFormulaDimension> {

    List<SubscriptionFormulaDimension> findBySubscriptionFormulaOrderByDisplayOrderAsc(
            SubscriptionFormula subscriptionFormula);

    List<SubscriptionFormulaDimension> findBySubscriptionFormulaIdOrderByDisplayOrderAsc(Long subscriptionFormulaId);

    void deleteBySubscriptionFormula(SubscriptionFormula subscriptionFormula);
}
