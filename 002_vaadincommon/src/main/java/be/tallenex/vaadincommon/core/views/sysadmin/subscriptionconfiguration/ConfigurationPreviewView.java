/*
 * Shows the selected subscription configuration through a LicenseLayout in preview mode, or a
 * translated message when no configuration is selected. The constructor captures every service in
 * a rebuild lambda and runs it once. buildPreview records in shownConfiguration which
 * configuration it rendered. Each navigation into the view calls beforeEnter, which compares that
 * record with the context's current configuration. When they differ, it clears the view and
 * rebuilds; then it forwards the event to the LicenseLayout if one exists.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.payment.PaymentService;
import be.tallenex.vaadincommon.core.security.SystemAccountRequired;
import be.tallenex.vaadincommon.core.services.LicenseDurationService;
import be.tallenex.vaadincommon.core.services.LicenseLineService;
import be.tallenex.vaadincommon.core.services.LicensePurchasePolicy;
import be.tallenex.vaadincommon.core.services.LicensePurchaseService;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.services.PaymentManagementService;
import be.tallenex.vaadincommon.core.services.SubscriptionFormulaService;
import be.tallenex.vaadincommon.core.services.SubscriptionTranslationService;
import be.tallenex.vaadincommon.core.services.UserSeatService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.vat.VatService;
import be.tallenex.vaadincommon.core.views.usermanagement.license.LicenseLayout;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.function.SerializableRunnable;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Objects;

/**
 * View for previewing subscription configuration in buyer-view mode.
 * Shows all subscription options as a buyer would see them.
 */
@Route(value = "subscription-configurations/manage/:configUuid/preview",
       layout = SubscriptionConfigurationManagementLayout.class)
@RolesAllowed("SYSTEM_ADMIN")
@SystemAccountRequired
public class ConfigurationPreviewView extends VerticalLayout implements WithDynamicTitle, BeforeEnterObserver {

    /**
     * Read by buildPreview, and by beforeEnter to see whether the current configuration changed.
     */
    private final SubscriptionConfigurationContext configurationContext;
    /**
     * Builds the preview again when the router reuses this view for another configuration.
     */
    private final SerializableRunnable rebuild;
    /**
     * Configuration rendered by the last buildPreview, possibly null; because beforeEnter compares
     * with Objects.equals, null on both sides counts as unchanged and causes no rebuild.
     */
    private SubscriptionConfiguration shownConfiguration;
    /**
     * Stays null when no configuration was current at the last build, and beforeEnter relies on that
     * null.
     */
    private LicenseLayout layout;

    public ConfigurationPreviewView(
            SubscriptionConfigurationContext configurationContext,
            LicenseService licenseService,
            SubscriptionFormulaService formulaService,
            PaymentService paymentService,
            LicenseDurationService durationService,
            UserService userService,
            LicensePurchaseService licensePurchaseService,
            PaymentManagementService paymentManagementService,
            VatService vatService,
            SubscriptionTranslationService translations,
            UserSeatService userSeatService,
            LicenseLineService licenseLineService,
            LicensePurchasePolicy purchasePolicy) {
        // Assigned before rebuild.run() below, because buildPreview reads the context.
        this.configurationContext = configurationContext;

        setSizeFull();
        setPadding(false);
        setSpacing(false);

        // The preview shows the configuration current now; beforeEnter builds it again when the
        // view is reused for another one.
        rebuild = () -> buildPreview(licenseService, formulaService, paymentService, durationService, userService,
                licensePurchaseService, paymentManagementService, vatService, translations,
                userSeatService, licenseLineService, purchasePolicy);
        // First build; buildPreview only appends components, so it relies on the layout still
        // being empty here.
        rebuild.run();
    }

    private void buildPreview(
            LicenseService licenseService,
            SubscriptionFormulaService formulaService,
            PaymentService paymentService,
            LicenseDurationService durationService,
            UserService userService,
            LicensePurchaseService licensePurchaseService,
            PaymentManagementService paymentManagementService,
            VatService vatService,
            SubscriptionTranslationService translations,
            UserSeatService userSeatService,
            LicenseLineService licenseLineService,
            LicensePurchasePolicy purchasePolicy) {

        SubscriptionConfiguration currentConfig = configurationContext.getCurrentConfiguration();
        // Recorded before the null check, so an empty selection is remembered too; beforeEnter
        // then rebuilds only once a configuration becomes current.
        shownConfiguration = currentConfig;

        if (currentConfig == null) {
            add(new com.vaadin.flow.component.html.Span(
                    be.tallenex.vaadincommon.core.i18n.Translations.translate(
                            "subscription-configuration.no-config",
                            "No configuration selected")));
            // Returns without creating a LicenseLayout, leaving layout null so beforeEnter
            // forwards nothing.
            return;
        }

        // Create LicenseLayout with preview mode enabled
        layout = new LicenseLayout("preview", licenseService, formulaService, paymentService,
                durationService, userService, licensePurchaseService, paymentManagementService,
                vatService, translations, true, currentConfig, userSeatService, licenseLineService,
                purchasePolicy);

        // The new layout is added below any components already present, which is why beforeEnter
        // clears the view first.
        add(layout);
    }

    @Override
    public String getPageTitle() {
        return be.tallenex.vaadincommon.core.i18n.Translations.translate(
                "subscription-configuration.preview",
                "Configuration Preview");
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Example: shownConfiguration is null and the context now holds a configuration, so they
        // differ and the view is rebuilt; if both are null, nothing changes.
        if (!Objects.equals(shownConfiguration, configurationContext.getCurrentConfiguration())) {
            // Without this, the old preview would stay and the new one would stack beneath it.
            removeAll();
            // Drops the old layout so that if the rebuild finds no configuration, the stale
            // LicenseLayout does not receive the event.
            layout = null;
            rebuild.run();
        }
        // Delegate navigation handling to LicenseLayout
        if (layout != null) {
            // Runs after any rebuild, so the event always goes to the layout that is now shown.
            layout.beforeEnter(event);
        }
    }
}
