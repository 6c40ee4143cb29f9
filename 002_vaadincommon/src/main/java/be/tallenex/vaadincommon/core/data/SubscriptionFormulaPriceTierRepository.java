/*
 * Spring Data repository for price tiers, with only the operations inherited from
 * AbstractRepository.
 */
package be.tallenex.vaadincommon.core.data;

import org.springframework.stereotype.Repository;

@Repository
public interface SubscriptionFormulaPriceTierRepository extends AbstractRepository<SubscriptionFormulaPriceTier> {
}
