/*
 * Spring Data derives both queries from the method names, listing subscriptions by the owning
 * user's id or by endpoint.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.List;

public interface PushSubscriptionRepository extends AbstractRepository<PushSubscription> {
    List<PushSubscription> findByUserId(Long userId);
    List<PushSubscription> findByEndpoint(String endpoint);
}
