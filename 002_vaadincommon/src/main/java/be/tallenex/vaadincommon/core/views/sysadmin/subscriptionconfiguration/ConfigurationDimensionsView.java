/*
 * Registers a route, open only to system admins, that edits the pricing dimensions of one
 * subscription configuration inside the configuration management layout. The constructor builds a
 * PricingDimensionLayout from the route, the shared configuration context, the dimension service
 * and a translation editor for dimension texts in each supported language. Besides the
 * configuration UUID, the route takes an optional detail object UUID and an optional action
 * segment that Vaadin matches only when it is "edit".
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.config.TranslationLanguageConfig;
import be.tallenex.vaadincommon.core.data.SubscriptionTextTarget;
import be.tallenex.vaadincommon.core.security.SystemAccountRequired;
import be.tallenex.vaadincommon.core.services.PricingDimensionService;
import be.tallenex.vaadincommon.core.services.SubscriptionTranslationService;
import be.tallenex.vaadincommon.core.views.crud.View;
import be.tallenex.vaadincommon.core.views.crud.ViewConfig;
import be.tallenex.vaadincommon.core.views.sysadmin.pricingdimension.PricingDimensionLayout;

import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

/**
 * View for managing pricing dimensions within a specific subscription configuration.
 */
@Route(value = ConfigurationDimensionsView.ROUTE_TEMPLATE + "/:detailObjectUUID?/:action?(edit)",
       layout = SubscriptionConfigurationManagementLayout.class)
@RolesAllowed("SYSTEM_ADMIN")
@SystemAccountRequired
public class ConfigurationDimensionsView extends View<PricingDimensionLayout> implements WithDynamicTitle {

    /**
     * Name of the configuration segment in ROUTE_TEMPLATE; it must stay equal to the ":configUuid"
     * placeholder, because the constructor hands this name to withParameters.
     */
    public static final String PARAM_CONFIG_UUID = "configUuid";
    public static final String ROUTE_TEMPLATE = "subscription-configurations/manage/:configUuid/dimensions";

    public ConfigurationDimensionsView(
            PricingDimensionService dimensionService,
            SubscriptionConfigurationContext configurationContext,
            SubscriptionTranslationService translationService,
            TranslationLanguageConfig languageConfig) {
        // Java requires the super call first, so getViewRoute() below is called only after this
        // config reaches the superclass.
        super(ViewConfig.viewConfig(ROUTE_TEMPLATE).withParameters(PARAM_CONFIG_UUID));

        setLayout(new PricingDimensionLayout(
                getViewRoute(),
                configurationContext,
                dimensionService,
                new SubscriptionTranslationEditor(
                        SubscriptionTextTarget.DIMENSION,
                        languageConfig.getSupportedLanguages(),
                        translationService)));
    }

    @Override
    public String getPageTitle() {
        // Fixed English text, not passed through Translations.
        return "Pricing Dimensions";
    }
}
