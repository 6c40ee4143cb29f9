/*
 * Registers a fallback bean for each pluggable factory, resolver, policy and provider the library
 * uses, so an application declares only the ones it wants to change. Every method carries
 * @ConditionalOnMissingBean on its return type, so a bean of that type defined elsewhere replaces
 * the default instead of sitting beside it. Most defaults are plain Default* instances, and the
 * rest are lambdas that give a fixed answer for any input. Only two methods take dependencies: the
 * main layout content needs a ViewAccessChecker, and the color scheme registry needs the bound
 * ColorSchemeProperties.
 */
package be.tallenex.vaadincommon.core.config;

import be.tallenex.vaadincommon.core.config.configoptions.ColorSchemeRegistry;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigConfiguration;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigReadOnlyPolicy;
import be.tallenex.vaadincommon.core.config.configoptions.ContextPropertiesFactory;
import be.tallenex.vaadincommon.core.config.configoptions.DefaultColorSchemeRegistry;
import be.tallenex.vaadincommon.core.config.configoptions.DefaultConfigConfiguration;
import be.tallenex.vaadincommon.core.config.configoptions.DefaultContextPropertiesFactory;
import be.tallenex.vaadincommon.core.data.AccountFactory;
import be.tallenex.vaadincommon.core.data.AccountRoleFactory;
import be.tallenex.vaadincommon.core.data.AccountUserFactory;
import be.tallenex.vaadincommon.core.data.ApplicationListFactory;
import be.tallenex.vaadincommon.core.data.ApplicationListItemFactory;
import be.tallenex.vaadincommon.core.data.DefaultAccountFactory;
import be.tallenex.vaadincommon.core.data.DefaultAccountRoleFactory;
import be.tallenex.vaadincommon.core.data.DefaultAccountUserFactory;
import be.tallenex.vaadincommon.core.data.DefaultApplicationListFactory;
import be.tallenex.vaadincommon.core.data.DefaultApplicationListItemFactory;
import be.tallenex.vaadincommon.core.data.DefaultUserFactory;
import be.tallenex.vaadincommon.core.data.DefaultUserGroupFactory;
import be.tallenex.vaadincommon.core.data.DefaultUserGroupMembershipFactory;
import be.tallenex.vaadincommon.core.data.DefaultUserSessionPreferencesFactory;
import be.tallenex.vaadincommon.core.data.UserFactory;
import be.tallenex.vaadincommon.core.data.UserGroupFactory;
import be.tallenex.vaadincommon.core.data.UserGroupMembershipFactory;
import be.tallenex.vaadincommon.core.data.UserSessionPreferencesFactory;
import be.tallenex.vaadincommon.core.security.AuthoritiesResolver;
import be.tallenex.vaadincommon.core.security.DefaultAuthoritiesResolver;
import be.tallenex.vaadincommon.core.security.LicensePermissionProvider;
import be.tallenex.vaadincommon.core.services.ApplicationListItemLockPolicy;
import be.tallenex.vaadincommon.core.services.ApplicationListItemUsagePolicy;
import be.tallenex.vaadincommon.core.services.ApplicationListSortOrderPolicy;
import be.tallenex.vaadincommon.core.services.LicensePreselectionProvider;
import be.tallenex.vaadincommon.core.services.LicensePurchasePolicy;
import be.tallenex.vaadincommon.core.session.DefaultSessionContextContentFactory;
import be.tallenex.vaadincommon.core.session.SessionContextContentFactory;
import be.tallenex.vaadincommon.core.ui.styling.ApplicationStylingConfig;
import be.tallenex.vaadincommon.core.ui.styling.DefaultApplicationStylingConfig;
import be.tallenex.vaadincommon.core.views.DefaultMainLayoutContent;
import be.tallenex.vaadincommon.core.views.MainLayoutContent;
import be.tallenex.vaadincommon.core.views.ViewAccessChecker;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DefaultFactoriesAutoConfiguration {

    /**
     * The bean name is the method name. A replacement is matched by type, so an application bean
     * of type AccountUserFactory under any name suppresses this one.
     */
    @Bean
    @ConditionalOnMissingBean(AccountUserFactory.class)
    public AccountUserFactory defaultAccountUserFactory() {
        return new DefaultAccountUserFactory();
    }

    @Bean
    @ConditionalOnMissingBean(AccountFactory.class)
    public AccountFactory defaultAccountFactory() {
        return new DefaultAccountFactory();
    }

    @Bean
    @ConditionalOnMissingBean(ApplicationListFactory.class)
    public ApplicationListFactory defaultApplicationListFactory() {
        return new DefaultApplicationListFactory();
    }

    @Bean
    @ConditionalOnMissingBean(ApplicationListItemFactory.class)
    public ApplicationListItemFactory defaultApplicationListItemFactory() {
        return new DefaultApplicationListItemFactory();
    }

    @Bean
    @ConditionalOnMissingBean(UserFactory.class)
    public UserFactory defaultUserFactory() {
        return new DefaultUserFactory();
    }

    @Bean
    @ConditionalOnMissingBean(UserGroupFactory.class)
    public UserGroupFactory defaultUserGroupFactory() {
        return new DefaultUserGroupFactory();
    }

    @Bean
    @ConditionalOnMissingBean(UserGroupMembershipFactory.class)
    public UserGroupMembershipFactory defaultUserGroupMembershipFactory() {
        return new DefaultUserGroupMembershipFactory();
    }

    @Bean
    @ConditionalOnMissingBean(UserSessionPreferencesFactory.class)
    public UserSessionPreferencesFactory defaultUserSessionPreferencesFactory() {
        return new DefaultUserSessionPreferencesFactory();
    }

    @Bean
    @ConditionalOnMissingBean(SessionContextContentFactory.class)
    public SessionContextContentFactory defaultSessionContextContentFactory() {
        return new DefaultSessionContextContentFactory();
    }

    /**
     * The bean is registered as defaultSideNavigationBuilder even though it yields
     * MainLayoutContent. Spring resolves the ViewAccessChecker argument by type, and context start
     * fails if no such bean exists.
     */
    @Bean
    @ConditionalOnMissingBean(MainLayoutContent.class)
    public MainLayoutContent defaultSideNavigationBuilder(ViewAccessChecker viewAccessChecker) {
        return new DefaultMainLayoutContent(viewAccessChecker);
    }

    @Bean
    @ConditionalOnMissingBean(TranslationLanguageConfig.class)
    public TranslationLanguageConfig defaultTranslationLanguageConfig() {
        // A lambda works here because the interface has a single abstract method. List.of returns
        // an immutable list, so callers cannot add languages, and its order (nl, then en) is the
        // order callers see. Each Language construction validates its arguments while this bean is
        // created.
        return () -> List.of(
            new TranslationLanguageConfig.Language("nl", "Nederlands"),
            new TranslationLanguageConfig.Language("en", "English")
        );
    }

    @Bean
    @ConditionalOnMissingBean(ApplicationStylingConfig.class)
    public ApplicationStylingConfig defaultApplicationStylingConfig() {
        return new DefaultApplicationStylingConfig();
    }

    @Bean
    @ConditionalOnMissingBean(AccountRoleFactory.class)
    public AccountRoleFactory defaultAccountRoleFactory() {
        return new DefaultAccountRoleFactory();
    }

    @Bean
    @ConditionalOnMissingBean(LicensePermissionProvider.class)
    public LicensePermissionProvider defaultLicensePermissionProvider() {
        // Grants no license-derived permissions for any account. Collections.emptySet() is an
        // immutable shared instance, so callers must not try to add to it.
        return account -> Collections.emptySet();
    }

    @Bean
    @ConditionalOnMissingBean(LicensePreselectionProvider.class)
    public LicensePreselectionProvider defaultLicensePreselectionProvider() {
        // Preselects nothing for any account.
        return account -> Optional.empty();
    }

    @Bean
    @ConditionalOnMissingBean(LicensePurchasePolicy.class)
    public LicensePurchasePolicy defaultLicensePurchasePolicy() {
        // Answers true for every account, including null, because the argument is never read.
        return account -> true;
    }

    @Bean
    @ConditionalOnMissingBean(AuthoritiesResolver.class)
    public AuthoritiesResolver defaultAuthoritiesResolver() {
        return new DefaultAuthoritiesResolver();
    }

    @Bean
    @ConditionalOnMissingBean(ConfigConfiguration.class)
    public ConfigConfiguration defaultConfigConfiguration() {
        return new DefaultConfigConfiguration();
    }

    @Bean
    @ConditionalOnMissingBean(ContextPropertiesFactory.class)
    public ContextPropertiesFactory defaultContextPropertiesFactory() {
        return new DefaultContextPropertiesFactory();
    }

    @Bean
    @ConditionalOnMissingBean(ApplicationListSortOrderPolicy.class)
    public ApplicationListSortOrderPolicy defaultApplicationListSortOrderPolicy() {
        // Answers false for every list and ignores the argument.
        return list -> false;
    }

    @Bean
    @ConditionalOnMissingBean(ApplicationListItemLockPolicy.class)
    public ApplicationListItemLockPolicy defaultApplicationListItemLockPolicy() {
        // Answers false for every item and ignores the argument.
        return item -> false;
    }

    @Bean
    @ConditionalOnMissingBean(ApplicationListItemUsagePolicy.class)
    public ApplicationListItemUsagePolicy defaultApplicationListItemUsagePolicy() {
        // Answers false for every item, the same as the lock policy above.
        return item -> false;
    }

    @Bean
    @ConditionalOnMissingBean(ConfigReadOnlyPolicy.class)
    public ConfigReadOnlyPolicy defaultConfigReadOnlyPolicy() {
        // A two-argument lambda that answers false for every option and account pair.
        return (option, account) -> false;
    }

    @Bean
    @ConditionalOnMissingBean(ColorSchemeRegistry.class)
    public ColorSchemeRegistry defaultColorSchemeRegistry(ColorSchemeProperties colorSchemeProperties) {
        return new DefaultColorSchemeRegistry(colorSchemeProperties);
    }

}
