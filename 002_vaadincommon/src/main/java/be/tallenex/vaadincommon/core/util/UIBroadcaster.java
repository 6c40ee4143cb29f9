package be.tallenex.vaadincommon.core.util;

import com.vaadin.flow.component.UI;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for broadcasting updates to all active Vaadin UI instances.
 * Uses Serializable commands.
 */
public class UIBroadcaster {
    private static final Logger logger = LoggerFactory.getLogger(UIBroadcaster.class);
    /**
     * Each UI maps to a set of listeners, so registering an equal listener twice keeps one copy.
     * The copy-on-write set allows a listener to be added while another thread iterates the set
     * inside UI.access.
     */
    private static final ConcurrentHashMap<UI, CopyOnWriteArraySet<Consumer<UI>>> listeners = new ConcurrentHashMap<>();

    /**
     * Register a UI and a listener to receive broadcast updates.
     * Multiple listeners can be registered per UI.
     *
     * @param ui UI instance to register
     * @param listener Consumer to execute when broadcast occurs
     */
    public static synchronized void register(UI ui, Consumer<UI> listener) {
        if (ui == null || listener == null) {
            logger.warn("Cannot register null UI or listener");
            return;
        }

        // The set is created on the first registration for a UI. Later calls only add to it.
        listeners.computeIfAbsent(ui, k -> new CopyOnWriteArraySet<>()).add(listener);
        logger.debug("Registered listener for UI {}", ui.getUIId());
    }

    /**
     * Unregister a UI and all its listeners from receiving broadcasts.
     *
     * @param ui UI instance to unregister
     */
    public static synchronized void unregister(UI ui) {
        if (ui == null) {
            return;
        }

        // All listeners of the UI are dropped at once. Single listeners cannot be removed.
        CopyOnWriteArraySet<Consumer<UI>> removed = listeners.remove(ui);
        if (removed != null) {
            logger.debug("Unregistered {} listeners for UI {}", removed.size(), ui.getUIId());
        }
    }

    /**
     * Broadcast to all registered UIs by running the update and then their registered listeners
     * inside UI.access. Detached UIs are unregistered.
     *
     * @param update must be non-null for the broadcast to take place
     */
    public static void broadcast(Consumer<UI> update) {
        if (update == null) {
            return;
        }

        // ConcurrentHashMap iteration tolerates removal during forEach, so unregistering stale UIs
        // inside this loop does not throw.
        listeners.forEach((ui, uiListeners) -> {
            // A detached UI, or one without a session, is removed from the map here rather than
            // being accessed.
            if (ui.isAttached() && ui.getSession() != null) {
                // access queues the command to run later under the session lock, so listeners do
                // not run during broadcast itself.
                ui.access(() -> {
                    try {
                        update.accept(ui);
                        uiListeners.forEach(listener -> {
                            // Each listener has its own try, so one failing listener does not stop
                            // the rest for that UI.
                            try {
                                listener.accept(ui);
                            } catch (Exception e) {
                                logger.error("Error executing listener for UI {}", ui.getUIId(), e);
                            }
                        });
                    } catch (Exception e) {
                        logger.error("Error broadcasting to UI {}", ui.getUIId(), e);
                    }
                });
            } else {
                // UI is no longer active, remove it
                unregister(ui);
            }
        });
    }

    /**
     * Broadcast an update to filtered UIs (by role, etc.).
     * Allows selective broadcasting based on UI properties.
     *
     * @param filter Predicate to filter which UIs receive the update
     * @param update Consumer to execute on filtered UIs
     */
    public static void broadcastFiltered(Predicate<UI> filter, Consumer<UI> update) {
        if (filter == null) {
            return;
        }

        listeners.forEach((ui, uiListeners) -> {
            // Inactive UIs are only skipped here. They stay registered until a plain broadcast
            // removes them.
            if (ui.isAttached() && ui.getSession() != null && filter.test(ui)) {
                ui.access(() -> {
                    try {
                        // A non-null update replaces the registered listeners for matching UIs. A
                        // null update runs the registered listeners instead.
                        if (update != null) {
                            update.accept(ui);
                        } else {
                            // If no update consumer, execute all listeners
                            uiListeners.forEach(listener -> {
                                try {
                                    listener.accept(ui);
                                } catch (Exception e) {
                                    logger.error("Error executing listener for UI {}", ui.getUIId(), e);
                                }
                            });
                        }
                    } catch (Exception e) {
                        logger.error("Error broadcasting to UI {}", ui.getUIId(), e);
                    }
                });
            }
        });
    }

    /**
     * Get the count of currently registered UIs.
     *
     * @return number of registered UIs
     */
    public static int getRegisteredUICount() {
        // The count can include detached UIs that no broadcast has removed yet.
        return listeners.size();
    }

    /**
     * Clear all listeners.
     */
    public static synchronized void clear() {
        listeners.clear();
        logger.debug("Cleared all UI listeners");
    }
}
