/*
 * Provides the application layout whose side navigation serves one subscription configuration at a
 * time. On each navigation beforeEnter reads the UUID from the path segment after "manage", loads
 * it through the service and stores it in the shared SubscriptionConfigurationContext, then builds
 * the navigation from that configuration. If the path carries no UUID, the configuration already
 * held in the context is used. If the UUID is unknown or nothing is available, the context is
 * cleared and the user is forwarded to the list view. The navigation is built in beforeEnter
 * because the configuration is only known there.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration;

import be.tallenex.vaadincommon.core.ApplicationContext;
import be.tallenex.vaadincommon.core.CommonAppLayout;
import be.tallenex.vaadincommon.core.UIContext;
import be.tallenex.vaadincommon.core.branding.BrandingResolver;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.services.AccountService;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.services.VersionService;
import be.tallenex.vaadincommon.core.util.UiUtil;
import be.tallenex.vaadincommon.core.vat.VatService;
import be.tallenex.vaadincommon.core.views.LayoutContent;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import java.util.Optional;

import org.vaadin.lineawesome.LineAwesomeIcon;

import static be.tallenex.vaadincommon.core.i18n.Translations.translate;

@AnonymousAllowed
public class SubscriptionConfigurationManagementLayout extends CommonAppLayout implements BeforeEnterObserver {

    private final SubscriptionConfigurationService configurationService;
    private final SubscriptionConfigurationContext configurationContext;

    private H1 titleLabel;
    private Span statusBadge;

    public SubscriptionConfigurationManagementLayout(
            AuthenticatedUser authenticatedUser,
            ApplicationContext applicationContext,
            BrandingResolver brandingResolver,
            UIContext uiContext,
            SubscriptionConfigurationService configurationService,
            SubscriptionConfigurationContext configurationContext,
            LayoutContent layoutContent,
            VersionService versionService,
            UserService userService,
            AccountService accountService,
            VatService vatService) {
        super(uiContext, applicationContext, brandingResolver, authenticatedUser,
                layoutContent, versionService, userService, accountService, vatService);

        this.configurationService = configurationService;
        this.configurationContext = configurationContext;

        init();
    }

    @Override
    protected void buildSideNavigation(SideNav nav) {
        // Will be populated in beforeEnter when we know the configuration UUID
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Extract configuration UUID from path
        String path = event.getLocation().getPath();
        // A path such as "subscription-configurations/manage/abc/formulas" splits into four
        // segments. The loop stops one short of the end, so a trailing "manage" is never matched
        // and segments[i + 1] is always in range.
        String[] segments = path.split("/");

        // We expect path like "subscription-configurations/manage/{uuid}/..."
        String configUuid = null;
        for (int i = 0; i < segments.length - 1; i++) {
            if ("manage".equals(segments[i]) && i + 1 < segments.length) {
                configUuid = segments[i + 1];
                break;
            }
        }

        // If we have a configuration UUID, load and set it as current
        if (configUuid != null && !configUuid.isEmpty() &&
                !"formulas".equals(configUuid) && !"dimensions".equals(configUuid) &&
                !"durations".equals(configUuid)) {

            Optional<SubscriptionConfiguration> config = configurationService.findByUuid(configUuid);
            if (config.isPresent()) {
                configurationContext.setCurrentConfiguration(config.get());
                // Build layout now that we have configuration
                buildLayout();
                // Returning here skips super.beforeEnter, which runs only on the forward paths
                // below.
                return;
            } else {
                // Configuration not found, redirect back
                configurationContext.clear();
                // Clears any configuration left in the context from earlier so the list view
                // starts clean.
                event.forwardTo(SubscriptionConfigurationView.class);
            }
        } else {
            // No specific configuration in path - check if we have one in context
            if (configurationContext.hasConfiguration()) {
                // We have a configuration, build layout
                buildLayout();
                return;
            } else {
                // No configuration selected and no context, redirect back
                configurationContext.clear();
                event.forwardTo(SubscriptionConfigurationView.class);
            }
        }
        super.beforeEnter(event);
    }

    /**
     * Requires the context to hold a configuration, because its UUID is read with no null check.
     * removeAll first keeps repeated navigations from stacking duplicate items.
     */
    private void buildLayout() {
        SubscriptionConfiguration currentConfiguration = configurationContext.getCurrentConfiguration();

        // Clear and build navigation
        nav.removeAll();

        // Back button
        Button backButton = new Button(translate("common.back", "Back"), VaadinIcon.ARROW_LEFT.create());
        backButton.addThemeVariants(ButtonVariant.TERTIARY);
        // Clearing the context means a later entry without a UUID in the path is forwarded to the
        // list instead of reopening this configuration.
        backButton.addClickListener(e -> {
            configurationContext.clear();
        });
        // The item label is empty; the button passed as the third argument supplies the visible
        // "Back" text and icon.
        nav.addItem(new SideNavItem("", "/subscription-configurations", backButton));

        // Manage links
        SideNavItem formulasItem = new SideNavItem(
                UiUtil.getViewTitle("subscriptionformulaview"),
                "subscription-configurations/manage/" + currentConfiguration.getUuid() + "/formulas",
                LineAwesomeIcon.MONEY_CHECK_SOLID.create()
        );
        nav.addItem(formulasItem);

        SideNavItem dimensionsItem = new SideNavItem(
                UiUtil.getViewTitle("pricingdimensionview"),
                "subscription-configurations/manage/" + currentConfiguration.getUuid() + "/dimensions",
                LineAwesomeIcon.RULER_COMBINED_SOLID.create()
        );
        nav.addItem(dimensionsItem);

        SideNavItem durationsItem = new SideNavItem(
                UiUtil.getViewTitle("licensedurationview"),
                "subscription-configurations/manage/" + currentConfiguration.getUuid() + "/durations",
                LineAwesomeIcon.CLOCK_SOLID.create()
        );
        nav.addItem(durationsItem);


        // Separates the preview link from the three editing links above it.
        nav.addItem(createSpacer());

        SideNavItem previewItem = new SideNavItem(
                UiUtil.getViewTitle("configurationpreview"),
                "subscription-configurations/manage/" + currentConfiguration.getUuid() + "/preview",
                LineAwesomeIcon.EYE_SOLID.create()
        );
        nav.addItem(previewItem);
    }
}
