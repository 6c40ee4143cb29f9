/*
 * The layout for backend pages. Vaadin applies it as a router layout, anonymous users may reach
 * it, and Spring keeps one instance per UI. It only passes its injected services on to
 * CommonAppLayout and then calls init().
 */
package be.tallenex.vaadincommon.core.views;

import be.tallenex.vaadincommon.core.ApplicationContext;
import be.tallenex.vaadincommon.core.CommonAppLayout;
import be.tallenex.vaadincommon.core.UIContext;
import be.tallenex.vaadincommon.core.branding.BrandingResolver;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.services.AccountService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.services.VersionService;
import be.tallenex.vaadincommon.core.vat.VatService;

import com.vaadin.flow.router.Layout;
import com.vaadin.flow.server.auth.AnonymousAllowed;
import com.vaadin.flow.spring.annotation.UIScope;

/**
 * The main layout that's used for the backend pages.
 */
@Layout
@AnonymousAllowed
@UIScope
public class MainLayout extends CommonAppLayout {

	/**
	 * Spring injects every parameter. The order here differs from the order the super constructor
	 * takes, so reorder with care.
	 */
	public MainLayout(
			AuthenticatedUser authenticatedUser,
			ApplicationContext applicationContext,
			BrandingResolver brandingResolver,
			UIContext uiContext,
			MainLayoutContent layoutContentFactory,
			VersionService versionService,
			UserService userService,
			AccountService accountService,
			VatService vatService) {
		super(uiContext, applicationContext, brandingResolver, authenticatedUser, layoutContentFactory, versionService, userService, accountService, vatService);
		// init() runs after super(...) returns, so whatever the superclass constructor sets up is
		// already in place.
		init();
	}

}
