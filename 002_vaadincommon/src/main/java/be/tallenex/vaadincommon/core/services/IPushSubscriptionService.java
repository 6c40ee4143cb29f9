/*
 * Adds, removes and finds push subscriptions of type T, per user or all.
 */
package be.tallenex.vaadincommon.core.services;

import java.util.List;

public interface IPushSubscriptionService<T extends IPushSubscription> {
    List<T> findByUserId(Long id);
    void remove(T pushSubscription);
    void add(T newSubscription);
    List<T> findAll();
}
