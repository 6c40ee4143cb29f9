/*
 * Tests the multi-scope configuration screen and the ConfigurationService behind it, signed in as
 * the base class's admin. The helpers open the user tab for a chosen user through the view's
 * private picker and tab sheet, and find the single ConfigControl for an option name. A changed
 * value is checked in the repository and in the session's properties. The page colour scheme is
 * checked after running the queued UI.access tasks. The scope test saves values for one member at
 * ACCOUNT, USER and ACCOUNT_USER scope and checks which value resolution picks.
 */
package be.tallenex.vaadincommon.app.sysadmin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigOption;
import be.tallenex.vaadincommon.core.config.configoptions.ResolvedConfigValue;
import be.tallenex.vaadincommon.core.config.configoptions.builder.ConfigOptionBuilder;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.ConfigurationRepository;
import be.tallenex.vaadincommon.core.data.MembershipStatus;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.ui.components.configuration.ConfigControl;
import be.tallenex.vaadincommon.core.views.sysadmin.configuration.MultiScopeConfigurationView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.page.ColorScheme;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The multi-scope configuration screen — resolve, inherit, save and validate values
 * per scope, and the live update of open sessions (dark mode on and off, colour scheme).
 */
class ConfigurationScreenTest extends SysAdminBrowserlessBase {

    @Autowired
    ConfigurationRepository configurationRepository;
    @Autowired
    ConfigurationService configurationService;

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        return (T) ReflectionTestUtils.getField(owner, name);
    }

    private MultiScopeConfigurationView openUserTab(User user) {
        MultiScopeConfigurationView view = navigate(MultiScopeConfigurationView.class);
        ComboBox<User> userPicker = field(view, "userPicker");
        // Picks the user whose values the user tab will show.
        userPicker.setValue(user);
        TabSheet tabs = field(view, "tabSheet");
        tabs.setSelectedTab(this.<Tab>field(view, "userTab"));
        return view;
    }

    /** Runs what the session queued for the end of the request (UI.access), as the servlet would. */
    private static void endOfRequest() {
        VaadinSession session = VaadinSession.getCurrent();
        // Without this the tasks queued with UI.access never run in the test, and the colour
        // scheme assertions would still see the old value.
        session.getService().runPendingAccessTasks(session);
    }

    private ConfigControl control(String option) {
        // single() fails when no control, or more than one, shows the option.
        return $(ConfigControl.class).withCondition(c -> option.equals(c.getOption().getName())).single();
    }

    @Test
    void systemAdminSetsDarkModeForAUserAndTheirOpenSessionTurnsDarkAndBack() {
        openUserTab(admin);
        @SuppressWarnings("unchecked")
        ComboBox<String> darkMode = (ComboBox<String>) control("dark-mode").getField();
        // Setting the field saves at once; there is no separate save step.
        darkMode.setValue("DARK");

        // The value is stored under scope USER, entity type User and the admin's id.
        assertThat(configurationRepository.findByNameAndScopeAndEntityTypeAndEntityId("dark-mode", "USER", "User", admin.getId()))
                .extracting(c -> c.getValue()).containsExactly("DARK");
        // Session properties change at once, but the page colour scheme only changes once the
        // queued request-end tasks run.
        assertThat(SessionContext.sessionContext().getProperties().getString("dark-mode")).isEqualTo("DARK");
        endOfRequest();
        assertThat(UI.getCurrent().getPage().getColorScheme()).isEqualTo(ColorScheme.Value.DARK);

        darkMode.setValue("NORMAL");
        endOfRequest();
        assertThat(UI.getCurrent().getPage().getColorScheme()).isEqualTo(ColorScheme.Value.NORMAL);
    }

    @Test
    void aValueTheOptionsValidatorRejectsIsMarkedOnTheFieldAndNotSaved() {
        // The unique name avoids clashes with options from other runs. The validator returns empty
        // for digits only and otherwise a message, so "abc" fails and "42" passes.
        ConfigOption digits = new ConfigOptionBuilder().name("t-admin.digits-" + unique()).dataType("STRING")
                .addScope("USER")
                .validator(value -> value.matches("\\d+") ? Optional.empty() : Optional.of("digits only"))
                .build();
        // The option is added to the live option map so the screen shows a control for it; the
        // finally removes it so other tests never see it.
        configurationService.getConfigConfiguration().getConfigOptions().put(digits.getName(), digits);
        try {
            openUserTab(admin);
            TextField field = (TextField) control(digits.getName()).getField();
            test(field).setValue("abc");
            // A rejected value marks the field with the validator's message, and no row is stored.
            assertThat(field.isInvalid()).isTrue();
            assertThat(field.getErrorMessage()).isEqualTo("digits only");
            assertThat(configurationRepository.findAllByName(digits.getName())).isEmpty();

            // A valid value clears the error mark and stores exactly one row.
            test(field).setValue("42");
            assertThat(field.isInvalid()).isFalse();
            assertThat(configurationRepository.findAllByName(digits.getName())).extracting(c -> c.getValue()).containsExactly("42");
        } finally {
            configurationService.getConfigConfiguration().getConfigOptions().remove(digits.getName());
        }
    }

    @Test
    void aValueResolvesFromTheNearestScopeThatSetsItAndAResetFallsBackToTheNextOne() {
        Account account = new Account();
        account.setName("acc-" + unique());
        account = accountRepository.save(account);
        // The {noop} prefix is Spring Security's marker for a password kept as plain text.
        User user = userService.saveUser(userService.createUser("member-" + unique() + "@example.com", "{noop}x"));
        AccountUser member = accountUserRepository.save(new AccountUser(user, account, Role.USER, MembershipStatus.ACTIVE, null));
        ConfigOption scheme = configurationService.getConfigConfiguration().getConfigOptions().get("color-scheme");
        // The member's context entities are copied into a mutable map and passed to every
        // resolution below.
        Map<String, Object> entities = new HashMap<>(configurationService.loadAccountUserContext(member.getId()).entities());

        // With nothing set at any scope, the option's default is returned.
        assertThat(configurationService.getResolvedValue(scheme, "ACCOUNT_USER", entities, false))
                .isEqualTo(ResolvedConfigValue.defaultValue("default"));
        // A nearer scope wins: ACCOUNT gives ocean, USER then overrides it with forest, and
        // ACCOUNT_USER's own value, sunset, is explicit.
        configurationService.saveConfigOption(scheme, "ACCOUNT", account, "ocean");
        assertThat(configurationService.getResolvedValue(scheme, "ACCOUNT_USER", entities, false))
                .isEqualTo(ResolvedConfigValue.inherited("ocean", "ACCOUNT"));
        configurationService.saveConfigOption(scheme, "USER", user, "forest");
        assertThat(configurationService.getResolvedValue(scheme, "ACCOUNT_USER", entities, false))
                .isEqualTo(ResolvedConfigValue.inherited("forest", "USER"));
        configurationService.saveConfigOption(scheme, "ACCOUNT_USER", member, "sunset");
        assertThat(configurationService.getResolvedValue(scheme, "ACCOUNT_USER", entities, false))
                .isEqualTo(ResolvedConfigValue.explicit("sunset"));
        // loadProperties returns the same resolved value for the member.
        assertThat(configurationService.loadProperties(member)).containsEntry("color-scheme", "sunset");

        // Saving null at a scope deletes its row, so resolution falls back to the next scope that
        // sets the option (USER, forest).
        configurationService.saveConfigOption(scheme, "ACCOUNT_USER", member, null);
        assertThat(configurationService.getResolvedValue(scheme, "ACCOUNT_USER", entities, false))
                .isEqualTo(ResolvedConfigValue.inherited("forest", "USER"));
        assertThat(configurationRepository.findByNameAndScopeAndEntityTypeAndEntityId("color-scheme", "ACCOUNT_USER", "AccountUser", member.getId()))
                .isEmpty();
    }
}
