/*
 * Checks how one option, default-language, resolves across scopes. It builds a fresh account, user
 * and membership, then saves the option on APPLICATION, ACCOUNT, USER and ACCOUNT_USER in turn.
 * After each save it reads the value two ways: from loadProperties, which is what a member's
 * session gets, and through getResolvedValue on the member's ACCOUNT_USER context, which is what
 * the panel gets. The random name suffix keeps the new rows apart from other tests that share the
 * context and database.
 */
package be.tallenex.vaadincommon.app.config;

import be.tallenex.vaadincommon.app.SharedTestContext;
import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.config.configoptions.ConfigOption;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigValueOrigin;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationContext;
import be.tallenex.vaadincommon.core.config.configoptions.ResolvedConfigValue;
import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountRepository;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.AccountUserRepository;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserRepository;
import be.tallenex.vaadincommon.core.services.ConfigurationService;

import com.vaadin.browserless.SpringBrowserlessTest;

import java.util.HashMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Multi-scope configuration: a value is inherited down the scope order APPLICATION,
 * ACCOUNT, USER, ACCOUNT_USER_GROUP, ACCOUNT_USER, and an explicit value on a lower scope wins,
 * both in the session's properties and in the configuration panel.
 */
@SpringBootTest
@ActiveProfiles("test")
class ConfigScopeInheritanceTest extends SpringBrowserlessTest implements SharedTestContext {

    /**
     * Must be a key in the configuration's option map; get(OPTION) would otherwise return null and
     * the saves below would have no option.
     */
    private static final String OPTION = "default-language";

    @Autowired ConfigurationService config;
    @Autowired AccountRepository accounts;
    @Autowired UserRepository users;
    @Autowired AccountUserRepository members;

    @Test
    void valuesAreInheritedDownTheScopeOrderAndAnExplicitLowerValueWins() {
        // Eight characters of a random UUID make the account and user names unique per run.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        Account account = accounts.save(new Account("config-" + suffix));
        User user = users.save(new User("config-" + suffix));
        AccountUser member = members.save(new AccountUser(user, account, null, null, null));
        ConfigOption option = config.getConfigConfiguration().getConfigOptions().get(OPTION);
        try {
            // The application-scope value is shared by everything in the context, which is why the
            // finally block always resets it.
            config.saveConfigOption(option, "APPLICATION", null, "fr");
            assertThat(config.getAccountProperty(OPTION, account.getId())).isEqualTo("fr");
            assertThat(memberValue(member)).isEqualTo("fr");
            // Nothing is saved on the member's own scope yet, so the panel shows "fr" as
            // inherited, naming the scope it came from.
            assertThat(panelValue(member)).isEqualTo(ResolvedConfigValue.inherited("fr", "APPLICATION"));

            config.saveConfigOption(option, "ACCOUNT", account, "nl");
            assertThat(memberValue(member)).isEqualTo("nl");
            // USER comes after ACCOUNT in the order, so the user's own choice beats the account's
            config.saveConfigOption(option, "USER", user, "en");
            // The account property stays "nl": a USER value affects the member's resolution but
            // not the account's.
            assertThat(config.getAccountProperty(OPTION, account.getId())).isEqualTo("nl");
            assertThat(memberValue(member)).isEqualTo("en");
            assertThat(panelValue(member)).isEqualTo(ResolvedConfigValue.inherited("en", "USER"));

            config.saveConfigOption(option, "ACCOUNT_USER", member, "fr");
            assertThat(memberValue(member)).isEqualTo("fr");
            // A value saved on the very scope being viewed is reported as EXPLICIT rather than
            // inherited.
            assertThat(panelValue(member).origin()).isEqualTo(ConfigValueOrigin.EXPLICIT);
        } finally {
            // Only the APPLICATION value is cleared. The other scopes hang on the new account,
            // user and membership made for this run.
            config.saveConfigOption(option, "APPLICATION", null, null);
        }
    }

    /** The value a session of this member gets (RouteSecurityListener loads these properties). */
    private Object memberValue(AccountUser member) {
        return config.loadProperties(member).get(OPTION);
    }

    /** What the configuration panel shows on the member's own scope. */
    private ResolvedConfigValue panelValue(AccountUser member) {
        ConfigurationContext context = config.loadAccountUserContext(member.getId());
        ConfigOption option = config.getConfigConfiguration().getConfigOptions().get(OPTION);
        // Resolved for the ACCOUNT_USER scope: a value on that scope counts as explicit, and any
        // value above it is reported as inherited with its origin scope name.
        return config.getResolvedValue(option, "ACCOUNT_USER", new HashMap<>(context.entities()), false);
    }
}
