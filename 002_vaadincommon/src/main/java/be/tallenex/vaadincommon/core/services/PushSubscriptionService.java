/*
 * Stores and looks up web push subscriptions, keyed in practice by their endpoint. Adding a
 * subscription first deletes every stored row with the same endpoint, so each endpoint has at most
 * one row and each notification is sent through it once. Removing deletes by endpoint in the same
 * way, whatever user or other fields the given object carries.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.PushSubscription;
import be.tallenex.vaadincommon.core.data.PushSubscriptionRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PushSubscriptionService extends AbstractService<PushSubscription, PushSubscriptionRepository> implements IPushSubscriptionService<PushSubscription> {
    private static final Logger logger = LoggerFactory.getLogger(PushSubscriptionService.class);

    public PushSubscriptionService(PushSubscriptionRepository repository) {
        super(repository);
    }

    @Override
    public List<PushSubscription> findByUserId(Long userId) {
        return repository.findByUserId(userId);
    }

    @Override
    public void remove(PushSubscription pushSubscription) {
        // Only the endpoint of the argument is used. All rows with that endpoint are deleted,
        // whichever user they belong to, and an unknown endpoint only logs a debug line.
        List<PushSubscription> subscriptions = repository.findByEndpoint(pushSubscription.getEndpoint());
        if (!subscriptions.isEmpty()) {
            logger.info("Removing {} push subscription row(s) for endpoint {}",
                    subscriptions.size(), pushSubscription.getEndpoint());
            repository.deleteAll(subscriptions);
        } else {
            logger.debug("No push subscription rows to remove for endpoint {}",
                    pushSubscription.getEndpoint());
        }
    }

    @Override
    public void add(PushSubscription pushSubscription) {
        // A push endpoint belongs to one subscription: existing rows for it are
        // replaced instead of stacking duplicates, which would deliver each
        // notification more than once through the same endpoint.
        List<PushSubscription> existing = repository.findByEndpoint(pushSubscription.getEndpoint());
        if (!existing.isEmpty()) {
            logger.debug("Replacing {} existing push subscription row(s) for endpoint {}",
                    existing.size(), pushSubscription.getEndpoint());
            repository.deleteAll(existing);
        }
        repository.save(pushSubscription);
        // A subscription without a user is still saved, and its user id is logged as null.
        Long userId = pushSubscription.getUser() != null ? pushSubscription.getUser().getId() : null;
        logger.debug("Saved push subscription for user {} (endpoint {})", userId, pushSubscription.getEndpoint());
    }

    @Override
    public List<PushSubscription> findAll() {
        return repository.findAll();
    }
}
