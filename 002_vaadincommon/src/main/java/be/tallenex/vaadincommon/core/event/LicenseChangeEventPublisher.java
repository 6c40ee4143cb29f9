package be.tallenex.vaadincommon.core.event;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Publishes a {@link LicenseChangedEvent}, preferably only after the surrounding
 * transaction has committed (see {@link LicenseChangeListener}).
 *
 * <p>Publishing happens immediately only when no transaction synchronization is
 * active &ndash; i.e. when the call is not inside a transaction. Inside a
 * transaction the change is registered by account and published once the
 * transaction commits; keeping only one event per account collapses several
 * changes of the same account into a single event.
 */
@Component
public class LicenseChangeEventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(LicenseChangeEventPublisher.class);

    /**
     * Ascending importance: per account only the most meaningful change of the
     * current transaction is published afterwards.
     */
    private static final List<String> PRIORITY = List.of(
            LicenseChangedEvent.UPDATE,
            LicenseChangedEvent.CANCELLATION,
            LicenseChangedEvent.RENEWAL,
            LicenseChangedEvent.PURCHASE);

    private final ApplicationEventPublisher eventPublisher;

    public LicenseChangeEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Indicate that the license configuration of the given account has been changed.
     * If there is no transaction the event will be published at once. Note that
     * in case of rollback, the event won't be published.
     *
     * @param accountId  related account
     * @param changeType purchase, renew, cancel, update (see {@link LicenseChangedEvent})
     */
    public void licenseChanged(Long accountId, String changeType) {
        // Without an account no session can be matched, so the change is dropped without any
        // event.
        if (accountId == null) {
            return;
        }

        // A missing type falls back to UPDATE, the lowest priority, so it never overrides another
        // change of the same account in the same transaction.
        String type = changeType != null ? changeType : LicenseChangedEvent.UPDATE;

        // Outside a transaction there is no commit to wait for, so the event is published at once.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            publish(accountId, type);
            return;
        }

        pendingChanges().add(accountId, type);
    }

    private PendingChanges pendingChanges() {
        // Reuses the synchronization this publisher already registered for the current
        // transaction, so all its changes share one map; the owner check keeps other publisher
        // instances apart.
        for (TransactionSynchronization synchronization : TransactionSynchronizationManager.getSynchronizations()) {
            if (synchronization instanceof PendingChanges pending && pending.owner() == this) {
                return pending;
            }
        }

        PendingChanges pending = new PendingChanges();
        TransactionSynchronizationManager.registerSynchronization(pending);
        return pending;
    }

    /**
     * Listener failures are logged and swallowed so they neither reach the caller nor stop the
     * remaining publications in afterCompletion.
     */
    private void publish(Long accountId, String changeType) {
        try {
            eventPublisher.publishEvent(new LicenseChangedEvent(accountId, changeType));
        } catch (RuntimeException e) {
            logger.warn("A listener failed on the licence change of account {} ({})", accountId, changeType, e);
        }
    }

    /**
     * Returns the higher-ranked type in PRIORITY; ties keep current. Unknown types rank -1:
     * CANCELLATION (1) then RENEWAL (2) gives RENEWAL, and "X" then UPDATE (0) gives UPDATE.
     */
    static String moreMeaningful(String current, String candidate) {
        return PRIORITY.indexOf(candidate) > PRIORITY.indexOf(current) ? candidate : current;
    }

    private final class PendingChanges implements TransactionSynchronization {

        /**
         * Insertion order, so accounts are published in the order they first changed.
         */
        private final Map<Long, String> changes = new LinkedHashMap<>();

        LicenseChangeEventPublisher owner() {
            return LicenseChangeEventPublisher.this;
        }

        void add(Long accountId, String changeType) {
            changes.merge(accountId, changeType, LicenseChangeEventPublisher::moreMeaningful);
        }

        @Override
        public void afterCompletion(int status) {
            // On rollback or unknown outcome nothing is published; the map is cleared in every
            // case.
            if (status == STATUS_COMMITTED) {
                changes.forEach(LicenseChangeEventPublisher.this::publish);
            }
            changes.clear();
        }
    }
}
