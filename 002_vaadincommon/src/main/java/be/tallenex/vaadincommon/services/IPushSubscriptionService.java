/*
 * Generic store of push subscriptions of type T: find by user id, list all, add and remove.
 */
package be.tallenex.vaadincommon.services;

import java.util.List;

public interface IPushSubscriptionService<T extends IPushSubscription> {

	List<T> findByUserId(Long userId);
	
	void remove(T subscription);
	
	void add(T subscription);
	
	List<T> findAll();

}
