package be.tallenex.vaadincommon.core.event;

import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.session.SessionLicenseDetails;
import be.tallenex.vaadincommon.core.util.UIBroadcaster;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Refreshes the license details in the session of all UIs whose user is
 * currently working in the account of a {@link LicenseChangedEvent}.
 *
 * <p>The listener runs asynchronously after the publishing transaction has
 * committed, or directly when the event was published outside a transaction.
 * Account membership is resolved through the UI's session context.
 */
@Component
public class LicenseChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(LicenseChangeListener.class);

    private final LicenseService licenseService;

    public LicenseChangeListener(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * Runs on an executor thread with no current Vaadin session, which is why every UI access goes
     * through executeWithSessionContext. fallbackExecution also handles events published outside a
     * transaction.
     */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void handleLicenseChanged(LicenseChangedEvent event) {
        logger.info("License changed for account: {}, type: {}", event.getAccountId(), event.getChangeType());

        // The filter and the refresh each lock the session separately, so the session's account
        // may change between the two calls.
        UIBroadcaster.broadcastFiltered(
                ui -> isUserInAccount(ui, event.getAccountId()),
                ui -> refreshLicenseInSession(ui, event.getAccountId())
        );
    }

    /**
     * Executes an action with proper session context holder setup.
     * Extracts common boilerplate for session locking and context management.
     *
     * @param ui The UI containing the session
     * @param contextAware Callback that receives SessionContext and performs the operation
     * @return the callback's result, or false if it could not be executed
     */
    private boolean executeWithSessionContext(UI ui, SessionContextAware contextAware) {
        // Returns false when there is no session, no service, or on any exception. The lock is
        // always released and the current session cleared before returning.
        VaadinSession session = null;
        try {
            session = ui.getSession();
            if (session == null) {
                return false;
            }

            // This thread holds no session lock, so the SessionContext must only be read or
            // written while holding it.
            session.lock();
            try {
                // Makes this session current for the lookup below; it is cleared in finally so the
                // pooled thread keeps no stale session.
                VaadinSession.setCurrent(session);
                VaadinService service = session.getService();

                if (service == null) {
                    return false;
                }

                SessionContext context = service.getInstantiator().getOrCreate(SessionContext.class);
                return contextAware.execute(context);
            } finally {
                VaadinSession.setCurrent(null);
                session.unlock();
            }
        } catch (Exception e) {
            logger.debug("Could not check account for UI", e);
            return false;
        }
    }

    /**
     * Checks if user in this UI is in the given account.
     */
    private boolean isUserInAccount(UI ui, final Long accountId) {
        return executeWithSessionContext(ui, new SessionContextAware() {
            @Override
            public boolean execute(SessionContext context) {
                // The context's account may be null; calling equals on the event's account handles
                // that.
                return context != null && accountId.equals(context.getAccountId());
            }
        });
    }

    /**
     * Refreshes the license for a specific session.
     */
    private void refreshLicenseInSession(UI ui, final Long accountId) {
        executeWithSessionContext(ui, new SessionContextAware() {
            @Override
            public boolean execute(SessionContext context) {
                if (context != null) {
                    // Loads the license for the account the context holds now, which can differ
                    // from the event's account if it changed after the filter check.
                    SessionLicenseDetails details = licenseService.getCurrentLicenseDetailsForMember(
                            context.getAccountId(), context.getUserId());
                    context.setLicenseDetails(details);
                    logger.debug("Refreshed license for session in account: {}", accountId);
                }
                // The result is ignored by the caller; true only signals that the callback ran.
                return true;
            }
        });
    }

    interface SessionContextAware {
        boolean execute(SessionContext context);
    }
}
