/*
 * Registers the license page as an admin-only route with an optional detail UUID and an optional
 * action that may only be "edit". The page is listed in the "systeem" menu group. The constructor
 * receives the injected services and hands them to a LicenseLayout built on the same route
 * template. It passes the preselection provider through a setter, then installs the layout as this
 * view's content.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.license;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.payment.PaymentService;
import be.tallenex.vaadincommon.core.services.LicenseDurationService;
import be.tallenex.vaadincommon.core.services.LicenseLineService;
import be.tallenex.vaadincommon.core.services.LicensePreselectionProvider;
import be.tallenex.vaadincommon.core.services.LicensePurchasePolicy;
import be.tallenex.vaadincommon.core.services.LicensePurchaseService;
import be.tallenex.vaadincommon.core.services.LicenseService;
import be.tallenex.vaadincommon.core.services.PaymentManagementService;
import be.tallenex.vaadincommon.core.services.SubscriptionFormulaService;
import be.tallenex.vaadincommon.core.services.SubscriptionTranslationService;
import be.tallenex.vaadincommon.core.services.UserSeatService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.vat.VatService;
import be.tallenex.vaadincommon.core.views.MenuGroup;
import be.tallenex.vaadincommon.core.views.crud.View;

import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

@Menu(order = 2, icon = "line-awesome/svg/id-card-solid.svg")
@MenuGroup(value = "systeem", order = 15)
@Route(value = LicenseView.LICENSE_ROUTE_TEMPLATE + "/:detailObjectUUID?/:action?(edit)")
@RolesAllowed("ADMIN")
public class LicenseView extends View<LicenseLayout> implements WithDynamicTitle {
    /**
     * Used both as the route prefix and as the base route given to the layout, so the two stay in
     * step.
     */
    public static final String LICENSE_ROUTE_TEMPLATE = "license";

    /**
     * The preselection provider is the only service not passed to the layout's constructor; the
     * layout receives it through the setter before setLayout is called.
     */
    public LicenseView(LicenseService licenseService, SubscriptionFormulaService subscriptionFormulaService, PaymentService paymentService, LicenseDurationService licenseDurationService, UserService userService, LicensePurchaseService licensePurchaseService, PaymentManagementService paymentManagementService, VatService vatService, LicensePreselectionProvider preselectionProvider, SubscriptionTranslationService translations, UserSeatService userSeatService, LicenseLineService licenseLineService, LicensePurchasePolicy purchasePolicy) {
        var licenseLayout = new LicenseLayout(LicenseView.LICENSE_ROUTE_TEMPLATE, licenseService, subscriptionFormulaService, paymentService, licenseDurationService, userService, licensePurchaseService, paymentManagementService, vatService, translations, userSeatService, licenseLineService, purchasePolicy);
        licenseLayout.setPreselectionProvider(preselectionProvider);
        setLayout(licenseLayout);
    }
}
