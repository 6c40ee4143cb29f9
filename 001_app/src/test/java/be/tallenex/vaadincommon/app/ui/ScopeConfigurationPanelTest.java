/*
 * Builds a ScopeConfigurationPanel for a new user group of a fresh account and follows one option
 * through it. First it shows the value set on the account as inherited. Then a value picked on the
 * group is saved and shown as explicit, and a reset brings back the account's value along with its
 * origin scope. The checks look both at the control's field and origin and at
 * ConfigurationService's resolved value.
 */
package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigOption;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigValueOrigin;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationContext;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.ui.components.configuration.ConfigControl;
import be.tallenex.vaadincommon.core.ui.components.configuration.ScopeConfigurationPanel;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The configuration panel of a user group (scope ACCOUNT_USER_GROUP, as the group
 * editor opens it) saves a value picked for the group, and after a reset shows the value the group
 * inherits from its account.
 */
class ScopeConfigurationPanelTest extends SignedInBrowserlessTest {

    /**
     * The option is looked up by this name in the configuration and matched to its control in the
     * panel.
     */
    private static final String OPTION = "default-language";

    @Autowired
    ConfigurationService configurationService;
    @Autowired
    ConfigurationEventBus configurationEventBus;

    @Test
    void savesTheGroupValueAndShowsTheAccountValueAfterAReset() {
        AccountUser admin = signInAsAccountAdmin();
        UserGroup group = userGroupService.buildUserGroup();
        group.setName(unique("Group"));
        group.setAccount(admin.getAccount());
        group = userGroupService.save(group);
        ConfigOption option = configurationService.getConfigConfiguration().getConfigOptions().get(OPTION);
        // This is the account-level value the group inherits until it has a value of its own.
        configurationService.saveConfigOption(option, "ACCOUNT", admin.getAccount(), "nl");

        // The context supplies the entities and the account that the panel is built with.
        ConfigurationContext context = configurationService.loadUserGroupContext(group.getId(), admin.getAccount().getId());
        // Uses the same scope the group editor opens the panel with.
        ScopeConfigurationPanel panel = new ScopeConfigurationPanel(configurationService, configurationEventBus,
                "ACCOUNT_USER_GROUP", context.entities(), Map.of(), context.contextAccount(), List.of("ADMIN"));
        UI.getCurrent().add(panel);
        // Picks out the control for this one option among all those the panel shows.
        ConfigControl control = $(ConfigControl.class).withCondition(c -> c.getOption().getName().equals(OPTION)).single();
        @SuppressWarnings("unchecked")
        ComboBox<String> field = (ComboBox<String>) control.getField();
        assertThat(field.getValue()).isEqualTo("nl");
        assertThat(control.getOrigin()).isEqualTo(ConfigValueOrigin.INHERITED);

        // selectItem takes an item's label, so the label generator turns the raw value fr into
        // that label first.
        test(field).selectItem(field.getItemLabelGenerator().apply("fr"));
        assertThat(control.getOrigin()).isEqualTo(ConfigValueOrigin.EXPLICIT);
        // Resolving for the group scope, with the group and its account, yields fr, which shows
        // the pick was stored and not only displayed.
        assertThat(configurationService.getResolvedValue(option, "ACCOUNT_USER_GROUP", Map.of(
                "ACCOUNT_USER_GROUP", group, "ACCOUNT", admin.getAccount()), false).value()).isEqualTo("fr");

        // The reset button is the control's visible button whose tooltip reads the translated
        // config.reset.
        test($(Button.class, control).withCondition(Button::isVisible)
                .withCondition(b -> b.getTooltip() != null && b.getTooltip().getText() != null
                        && b.getTooltip().getText().equals(be.tallenex.vaadincommon.core.i18n.Translations.translate("config.reset")))
                .single()).click();
        assertThat(field.getValue()).isEqualTo("nl");
        assertThat(control.getOrigin()).isEqualTo(ConfigValueOrigin.INHERITED);
        // The origin scope names the level the inherited value comes from.
        assertThat(control.getOriginScope()).isEqualTo("ACCOUNT");
    }
}
