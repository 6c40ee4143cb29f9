/*
 * Turns JPA lifecycle callbacks on a License into change notifications keyed by account id. Each
 * load, insert and update stores a State snapshot in the license's transient loadedState, so an
 * update is compared with the last state this listener saw rather than re-read from the database.
 * Inserts, deletes and updates that change a tracked field are reported; when the account itself
 * changed, the previous account also gets an UPDATE.
 */
package be.tallenex.vaadincommon.core.data;

import be.tallenex.vaadincommon.core.event.LicenseChangeEventPublisher;

import jakarta.persistence.PostLoad;
import jakarta.persistence.PostPersist;
import jakarta.persistence.PostRemove;
import jakarta.persistence.PostUpdate;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;

import org.springframework.beans.factory.ObjectProvider;

/**
 * Reports license inserts, updates and deletes to the
 * {@link LicenseChangeEventPublisher}, when one is available. An update is
 * reported only when a tracked field differs from the load-time snapshot.
 */
public class LicenseChangeEntityListener {

    /**
     * Resolved at each report, so events are dropped quietly while no publisher bean exists.
     */
    private final ObjectProvider<LicenseChangeEventPublisher> publisher;

    public LicenseChangeEntityListener(final ObjectProvider<LicenseChangeEventPublisher> publisher) {
        this.publisher = publisher;
    }

    @PostLoad
    void loaded(final License license) {
        license.loadedState = State.of(license);
    }

    @PostPersist
    void persisted(final License license) {
        final State state = State.of(license);
        license.loadedState = state;
        // Only a license inserted as ACTIVE counts as a purchase; any other initial status, such
        // as TRIAL, is reported as UPDATE.
        report(state.accountId(), license.getStatus() == LicenseStatus.ACTIVE ? "PURCHASE" : "UPDATE");
    }

    @PostUpdate
    void updated(final License license) {
        final State before = license.loadedState;
        final State after = State.of(license);
        // Refreshed before the early return so a later flush in the same session compares against
        // this state, not the load-time one.
        license.loadedState = after;
        // A null before never equals, so an update without a snapshot is always reported. Changing
        // only name, price or VAT fields gives no event.
        if (after.equals(before)) {
            return;
        }

        report(after.accountId(), changeType(before, after));
        // Moving a license from account 1 to account 2 reports the computed type for 2 and UPDATE
        // for 1.
        if (before != null && before.accountId() != null && !before.accountId().equals(after.accountId())) {
            report(before.accountId(), "UPDATE");
        }
    }

    @PostRemove
    void removed(final License license) {
        final State state = State.of(license);
        report(state.accountId(), "UPDATE");
        final State before = license.loadedState;
        if (before != null && before.accountId() != null && !before.accountId().equals(state.accountId())) {
            report(before.accountId(), "UPDATE");
        }
    }

    private void report(final Long accountId, final String changeType) {
        if (accountId != null) {
            publisher.ifAvailable(eventPublisher -> eventPublisher.licenseChanged(accountId, changeType));
        }
    }

    /**
     * Checks run in priority order: PENDING_PAYMENT to CANCELLED with a new renewal date yields
     * CANCELLATION, not RENEWAL.
     */
    private static String changeType(final State before, final State after) {
        final boolean wasCancelled = before != null && before.status() == LicenseStatus.CANCELLED;
        if (after.status() == LicenseStatus.CANCELLED && !wasCancelled) {
            return "CANCELLATION";
        }
        if (before != null && before.status() == LicenseStatus.PENDING_PAYMENT && after.status() == LicenseStatus.ACTIVE) {
            return "PURCHASE";
        }
        if (before != null && after.lastRenewalDate() != null
                && !Objects.equals(before.lastRenewalDate(), after.lastRenewalDate())) {
            return "RENEWAL";
        }
        return "UPDATE";
    }

    /**
     * dimensionCounts is compared as raw JSON text, so reordered keys count as a change.
     */
    record State(Long accountId, Long formulaId, LicenseStatus status, LocalDate startDate,
                 LocalDate endDate, String dimensionCounts, LocalDateTime lastRenewalDate) {
        static State of(final License license) {
            return new State(
                    license.getAccount() != null ? license.getAccount().getId() : null,
                    license.getSubscriptionFormula() != null ? license.getSubscriptionFormula().getId() : null,
                    license.getStatus(),
                    license.getStartDate(),
                    license.getEndDate(),
                    license.getDimensionCounts(),
                    license.getLastRenewalDate());
        }
    }
}
