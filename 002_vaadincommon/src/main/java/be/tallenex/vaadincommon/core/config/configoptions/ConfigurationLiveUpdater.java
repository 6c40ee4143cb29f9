package be.tallenex.vaadincommon.core.config.configoptions;

import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.session.SessionContext;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.ColorScheme;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.VaadinSession;

import jakarta.annotation.PostConstruct;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reloads the session configuration and reapplies the theme on open UIs after a persisted config
 * change.
 */
@Component
public class ConfigurationLiveUpdater implements VaadinServiceInitListener, ConfigurationPersistedListener {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationLiveUpdater.class);

    /**
     * A concurrent set, because UI init, detach and persist events arrive on different threads.
     */
    private final Set<UI> activeUIs = ConcurrentHashMap.newKeySet();

    private final ConfigurationEventBus eventBus;
    private final ConfigurationService configurationService;
    private final ContextPropertiesFactory contextPropertiesFactory;
    private final AccountUserRepository accountUserRepository;

    public ConfigurationLiveUpdater(ConfigurationEventBus eventBus,
                                    ConfigurationService configurationService,
                                    ContextPropertiesFactory contextPropertiesFactory,
                                    AccountUserRepository accountUserRepository) {
        this.eventBus = eventBus;
        this.configurationService = configurationService;
        this.contextPropertiesFactory = contextPropertiesFactory;
        this.accountUserRepository = accountUserRepository;
    }

    @PostConstruct
    void init() {
        // Registers after injection, so the bus never sees a partly built instance.
        eventBus.addListener(this);
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        event.getSource().addUIInitListener(uiEvent -> {
            UI ui = uiEvent.getUI();
            activeUIs.add(ui);
            // Dropped on detach so closed UIs are not kept reachable.
            ui.addDetachListener(detachEvent ->
                    activeUIs.remove(ui));
        });
    }

    @Override
    public void onConfigurationPersisted(ConfigurationPersistedEvent event) {
        for (UI ui : activeUIs) {
            // Also prunes UIs that are no longer attached. Removing while iterating is allowed on
            // a concurrent key set.
            if (!ui.isAttached()) {
                activeUIs.remove(ui);
                continue;
            }
            try {
                refreshIfAffected(ui, event);
            } catch (Exception ex) {
                logger.warn("Failed to refresh session config for UI {}", ui.getUIId(), ex);
            }
        }
    }

    private void refreshIfAffected(UI ui, ConfigurationPersistedEvent event) {
        VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        // The saving session is refreshed at once. Another session is refreshed through session
        // access, which queues the work rather than blocking on its lock.
        if (session.hasLock()) {
            refreshLocked(ui, session, event);
        } else {
            session.access(() -> refreshLocked(ui, session, event));
        }
    }

    /** Runs while this thread holds the session's lock: the saving request's own, or access. */
    private void refreshLocked(UI ui, VaadinSession session, ConfigurationPersistedEvent event) {
        // The bus fires on the saving thread, often a request of another session: its own current
        // session is put back in finally.
        VaadinSession previous = VaadinSession.getCurrent();
        try {
            // Makes session-scoped lookups resolve to this session.
            VaadinSession.setCurrent(session);
            VaadinService service = session.getService();
            if (service == null) {
                return;
            }
            SessionContext ctx = service.getInstantiator().getOrCreate(SessionContext.class);
            if (ctx == null || ctx.getAccountUserId() == null) {
                return;
            }
            if (!isAffected(ctx, event)) {
                return;
            }
            accountUserRepository.findById(ctx.getAccountUserId()).ifPresent(au -> {
                ContextProperties newProps = contextPropertiesFactory.createContextProperties(
                        configurationService.loadProperties(au));
                ctx.setProperties(newProps);
                // The theme change is queued through access so that page calls run under the
                // session lock.
                ui.access(() -> applyTheme(ui, newProps));
            });
        } finally {
            VaadinSession.setCurrent(previous);
        }
    }

    private boolean isAffected(SessionContext ctx, ConfigurationPersistedEvent event) {
        Long entityId = event.entityId();
        return switch (event.scope()) {
            // An application-wide change affects every session.
            case "APPLICATION" -> true;
            case "ACCOUNT" -> entityId != null && entityId.equals(ctx.getAccountId());
            case "ACCOUNT_USER" -> entityId != null && entityId.equals(ctx.getAccountUserId());
            case "USER" -> entityId != null && entityId.equals(ctx.getUserId());
            // Group membership is not checked; every session that has an account is refreshed.
            case "ACCOUNT_USER_GROUP" -> ctx.getAccountId() != null;
            // Unknown scopes trigger no refresh.
            default -> false;
        };
    }

    private void applyTheme(UI ui, ContextProperties properties) {
        // An empty result (NORMAL, or nothing set) puts the page back to NORMAL, so a dark page
        // does not stay dark after the setting is reset.
        ui.getPage().setColorScheme(ColorSchemeConfig.resolve(properties).orElse(ColorScheme.Value.NORMAL));
        ColorSchemePaletteConfig.apply(ui, properties);
    }
}
