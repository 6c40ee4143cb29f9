/*
 * Hosts a ScopeConfigurationPanel as the full-size content of a resizable, draggable dialog titled
 * from translations. The panel receives every constructor argument unchanged. showOption forwards
 * to the panel at once when it is attached; otherwise it waits for the panel's first attach, so
 * callers can request an option before the dialog is opened.
 */
package be.tallenex.vaadincommon.core.ui.components.configuration;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveDialog;

import com.vaadin.flow.shared.Registration;

import java.util.List;
import java.util.Map;

public class ConfigurationDialog extends ResponsiveDialog {
    private final ScopeConfigurationPanel panel;

    public ConfigurationDialog(ConfigurationService configurationService,
                               ConfigurationEventBus eventBus,
                               String scope,
                               Map<String, AbstractEntity> entities,
                               Account contextAccount,
                               List<String> userRoles) {
        // Delegates to the full constructor with an empty alternate-entities map, so no scope gets
        // alternate entities.
        this(configurationService, eventBus, scope, entities, Map.of(), contextAccount, userRoles);
    }

    public ConfigurationDialog(ConfigurationService configurationService,
                               ConfigurationEventBus eventBus,
                               String scope,
                               Map<String, AbstractEntity> entities,
                               Map<String, List<AbstractEntity>> alternateEntitiesPerScope,
                               Account contextAccount,
                               List<String> userRoles) {
        super(Translations.translate("config.dialog.title"));

        setPreferredWidth(1100);
        setPreferredHeight(800);
        setResizable(true);
        setDraggable(true);

        panel = new ScopeConfigurationPanel(configurationService, eventBus, scope, entities, alternateEntitiesPerScope, contextAccount, userRoles);
        // Stretches the panel to 100% width and height so it fills the dialog's content area and
        // follows the dialog when it is resized.
        panel.asComponent().getElement().getStyle().set("width", "100%").set("height", "100%");

        setContent(panel.asComponent());
    }

    /**
     * Returns this so the call can be chained after construction, for example before opening the
     * dialog.
     */
    public ConfigurationDialog showOption(String optionName) {
        if (panel.isAttached()) {
            panel.showOption(optionName);
        } else {
            // Defer until the panel is attached, then detach this one-shot listener
            final Registration[] holder = new Registration[1];
            holder[0] = panel.addAttachListener(event -> {
                holder[0].remove();
                panel.showOption(optionName);
            });
        }
        return this;
    }
}
