/*
 * Builds the application's Vaadin shell: a navbar with a drawer toggle and the current view title,
 * and a drawer with a branded header, an optional subtitle, a scrollable side navigation and a
 * footer holding the signed-in user's menu. The constructor only stores collaborators and
 * registers the layout with the per-UI context, so init() must run before any navigation, because
 * beforeEnter replaces the content of the scroller that init creates. The layout content object
 * supplies the subtitle, the navigation entries, extra menu items and extra profile content,
 * through protected hooks that subclasses may override. Before each navigation into the layout the
 * side navigation is rebuilt, and after it the title is refreshed from the routed content.
 */
package be.tallenex.vaadincommon.core;

import be.tallenex.vaadincommon.core.branding.BrandingResolver;
import be.tallenex.vaadincommon.core.config.configoptions.ConfigurationEventBus;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.responsive.ResponsiveLayout;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.security.CommonPermissions;
import be.tallenex.vaadincommon.core.security.mfa.MfaService;
import be.tallenex.vaadincommon.core.services.AccountService;
import be.tallenex.vaadincommon.core.services.AuthenticationService;
import be.tallenex.vaadincommon.core.services.ConfigurationService;
import be.tallenex.vaadincommon.core.services.UserService;
import be.tallenex.vaadincommon.core.services.VersionService;
import be.tallenex.vaadincommon.core.session.SessionContext;
import be.tallenex.vaadincommon.core.ui.dialogs.LoginAsUserDialog;
import be.tallenex.vaadincommon.core.ui.dialogs.MyAccountDialog;
import be.tallenex.vaadincommon.core.ui.dialogs.MyProfileDialog;
import be.tallenex.vaadincommon.core.vat.VatService;
import be.tallenex.vaadincommon.core.views.DefaultLayoutContent;
import be.tallenex.vaadincommon.core.views.LayoutContent;
import be.tallenex.vaadincommon.core.views.ViewAccessChecker;
import be.tallenex.vaadincommon.core.views.security.MfaProfileSection;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.avatar.Avatar;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Footer;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Header;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.RouteParameters;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.menu.MenuConfiguration;
import com.vaadin.flow.server.menu.MenuEntry;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Optional;

public class CommonAppLayout extends AppLayout implements BeforeEnterObserver, AfterNavigationObserver {
	private final ApplicationContext applicationContext;
	private final AuthenticatedUser authenticatedUser;
	private final LayoutContent layoutContent;
	// The services below are null when the layout is built with one of the shorter constructors;
	// the parts that need them (branding, version, profile, account, log in as) are then left out.
	private final BrandingResolver brandingResolver;
	private final VersionService versionService;
	private final UserService userService;
	private final AccountService accountService;
	private final VatService vatService;

	private H1 viewTitle;
	private Scroller drawerScroller;
	protected SideNav nav;

	public CommonAppLayout(UIContext uiContext, ApplicationContext applicationContext, AuthenticatedUser authenticatedUser, ViewAccessChecker accessChecker) {
		// Wraps the access checker in a DefaultLayoutContent and leaves every optional service
		// null.
		this(uiContext, applicationContext, authenticatedUser, new DefaultLayoutContent(accessChecker));
	}

	public CommonAppLayout(UIContext uiContext, ApplicationContext applicationContext, AuthenticatedUser authenticatedUser, LayoutContent layoutContent) {
		// Passing null for the branding resolver and the four services means the drawer shows the
		// application context's title, and the footer has no version text and no profile, account
		// or log-in-as entries.
		this(uiContext, applicationContext, null, authenticatedUser, layoutContent, null, null, null, null);
	}

	public CommonAppLayout(UIContext uiContext, ApplicationContext applicationContext, BrandingResolver brandingResolver, AuthenticatedUser authenticatedUser,
			LayoutContent layoutContent, VersionService versionService, UserService userService, AccountService accountService, VatService vatService) {
		this.applicationContext = applicationContext;
		this.authenticatedUser = authenticatedUser;
		this.layoutContent = layoutContent;
		this.brandingResolver = brandingResolver;
		this.versionService = versionService;
		this.userService = userService;
		this.accountService = accountService;
		this.vatService = vatService;

		ResponsiveLayout.makeResponsive();

		// Registers this layout with the per-UI context so that its navbar show and hide calls act
		// on this instance.
		uiContext.setAppLayout(this);
		// Mirrors the client-side drawer state into the UI context; the value is parsed from its
		// string form, so anything other than "true" (in any case) counts as closed.
		getElement().addPropertyChangeListener("drawerOpened", event -> {
			uiContext.setDrawerOpen(Boolean.parseBoolean(event.getValue().toString()));
		});
	}

	/**
	 * Drawer as the primary section lets the drawer take the full height beside the navbar; the
	 * drawer is built first, and updateCurrentTitle does nothing until addHeaderContent has
	 * created viewTitle.
	 */
	public void init() {
		setPrimarySection(Section.DRAWER);
		addDrawerContent();
		addHeaderContent();
	}

	private void addHeaderContent() {
		DrawerToggle toggle = new DrawerToggle();
		toggle.setAriaLabel("Menu toggle");

		viewTitle = new H1();
		viewTitle.addClassNames("text-l", "m-0");

		// The true flag marks these components as touch optimized, so Vaadin can move them to a
		// bottom navbar on small touch screens.
		addToNavbar(true, toggle, viewTitle);
	}

	private void addDrawerContent() {
		// A branding resolver's name takes precedence over the application context title; the same
		// text becomes the logo's alt text.
		Span appName = new Span(brandingResolver != null ? brandingResolver.resolveName() : applicationContext.getTitle());
		appName.addClassNames("font-semibold", "text-l");
		Header header = new Header(appName);
		String icon = brandingResolver != null ? brandingResolver.resolveIcon() : null;
		// A logo is added only for a non-blank icon, capped at 32px high and placed before the
		// name.
		if (icon != null && !icon.isBlank()) {
			Image logo = new Image(icon, appName.getText());
			logo.getStyle().set("max-height", "32px");
			header.addComponentAsFirst(logo);
		}
		addToDrawer(header);

		Component subTitleComponent = createSubTitleComponent();
		if (subTitleComponent != null) {
			addToDrawer(subTitleComponent);
		}

		// The scroller lets a long navigation scroll on its own; beforeEnter swaps in a fresh
		// navigation, while the header and footer stay as built here.
		drawerScroller = new Scroller(createNavigation());
		addToDrawer(drawerScroller, createFooter());
	}

	/**
	 * Hook for subclasses to add a component under the app name. Returning null adds nothing. By
	 * default the layout content supplies it.
	 */
	protected Component createSubTitleComponent() {
		return layoutContent.createSubTitleComponent();
	}

	private SideNav createNavigation() {
		// Each call creates a new SideNav and stores it in the protected field, so subclasses
		// always see the one currently shown.
		nav = new SideNav();
		buildSideNavigation(nav);

		return nav;
	}

	protected void buildSideNavigation(SideNav nav) {
		layoutContent.buildSideNavigation(nav);
	}

	private Footer createFooter() {
		Footer layout = new Footer();

		// The footer is built once, in init, so it reflects the user signed in at that moment;
		// beforeEnter rebuilds only the navigation.
		Optional<User> maybeUser = authenticatedUser.get();
		if (maybeUser.isPresent()) {
			var user = maybeUser.get();

			// The avatar shows the name; the picture, the xsmall theme and the removal from tab
			// order are applied only when picture bytes exist, each image request reading the same
			// byte array.
			Avatar avatar = new Avatar(user.getName());
			if (user.getProfilePicture() != null) {
				StreamResource resource = new StreamResource("profile-pic", () -> new ByteArrayInputStream(user.getProfilePicture()));
				avatar.setImageResource(resource);
				avatar.setThemeName("xsmall");
				avatar.getElement().setAttribute("tabindex", "-1");
			}

			MenuBar userMenu = new MenuBar();
			userMenu.setId("user-menu");
			userMenu.setThemeName("tertiary-inline contrast");

			// The top item has empty text; its visible label is the avatar, name and dropdown icon
			// row added below.
			MenuItem userName = userMenu.addItem("");
			userName.setId("user-name");

			Div div = new Div();
			if (avatar != null) {
				div.add(avatar);
			}
			div.add(user.getName());
			div.add(new Icon("lumo", "dropdown"));
			div.getElement().getStyle().set("display", "flex");
			div.getElement().getStyle().set("align-items", "center");
			div.getElement().getStyle().set("gap", "var(--lumo-space-s)");
			userName.add(div);

			// Submenu order is the profile entries, then Sign out, then the layout content's own
			// items.
			addProfileMenuItems(userName, user);

			MenuItem logout = userName.getSubMenu().addItem("Sign out", e -> authenticatedUser.logout());
			logout.setId("logout");

			addUserMenuItems(userName);

			layout.add(userMenu);
			// Version text appears only for a signed-in user and only when a version service was
			// given.
			if (versionService != null) {
				Span version = new Span(versionService.getFormattedVersion());
				version.addClassNames("vc-font-s", "vc-text-secondary");
				layout.add(version);
			}
		} else {
			// Anonymous visitors get a plain link to the "login" route.
			Anchor loginLink = new Anchor("login", "Sign in");
			layout.add(loginLink);
		}

		return layout;
	}

	protected void addUserMenuItems(MenuItem userName) {
		layoutContent.addUserMenuItems(userName);
	}

	/**
	 * My profile (with the layout content's extra profile content and, while MFA is on, the MFA
	 * section), my account for an account administrator, log in as another member for a holder of
	 * the login-as permission, and the way back while logged in as another member. Each entry needs
	 * the services of the nine-argument constructor.
	 */
	private void addProfileMenuItems(MenuItem userName, User user) {
		if (userService == null) {
			return;
		}
		// MfaService is looked up when the menu is built, but whether MFA is on is checked each
		// time the profile dialog opens.
		MfaService mfaService = ApplicationContextProvider.getBean(MfaService.class);
		userName.getSubMenu().addItem(Translations.translate("myprofile.title"), e ->
				new MyProfileDialog(user, userService, layoutContent.myProfileExtraContent(user).orElse(null),
						mfaService.isEnabled() ? new MfaProfileSection(user, mfaService) : null).open());

		SessionContext sessionContext = SessionContext.sessionContext();
		// The account entry needs both the account and VAT services and an account administrator
		// in the session; on click the account is loaded by the session's account id, and if none
		// is found no dialog opens.
		if (accountService != null && vatService != null && sessionContext.isAccountAdmin()) {
			userName.getSubMenu().addItem(Translations.translate("myaccount.title"), e ->
					accountService.getById(sessionContext.getAccountId()).ifPresent(account -> new MyAccountDialog(account, accountService, vatService,
							ApplicationContextProvider.getBean(ConfigurationService.class), ApplicationContextProvider.getBean(ConfigurationEventBus.class)).open()));
		}

		// True when any granted authority string equals the login-as permission; without user
		// details the answer is false.
		boolean mayLoginAs = authenticatedUser.getUserDetails()
				.map(details -> details.getAuthorities().stream().anyMatch(a -> CommonPermissions.LOGIN_AS_USER.equals(a.getAuthority())))
				.orElse(false);
		// Fetched outside the if because the impersonation check below needs it as well.
		AuthenticationService authenticationService = ApplicationContextProvider.getBean(AuthenticationService.class);
		if (mayLoginAs) {
			userName.getSubMenu().addItem(Translations.translate("login-as-user.title"), e ->
					new LoginAsUserDialog(userService, authenticationService,
							sessionContext.getAccountId(), user.getId()).open());
		}
		// Whether the user is impersonating is decided when the menu is built, so the exit entry
		// depends on the state at that time.
		if (authenticationService.isImpersonating()) {
			userName.getSubMenu().addItem(Translations.translate("login-as-user.exit"), e -> {
				authenticationService.exitImpersonation();
				// The same hard reload as after logging in as another member.
				UI.getCurrent().getPage().setLocation("/");
			});
		}
	}

	// AppLayout runs its own after-navigation step itself; this observer only refreshes the title.
	@Override
	public void afterNavigation(AfterNavigationEvent event) {
		updateCurrentTitle();
	}

	public void updateCurrentTitle() {
		if (viewTitle == null) {
			return;
		}

		// Content that implements WithDynamicTitle supplies its own title; otherwise the menu
		// configuration's page header for the content is used, or an empty string when it has
		// none.
		viewTitle.setText(getCurrentViewTitle());
	}

	/**
	 * Called by a view after its own navigation; the title does not depend on the route parameters.
	 */
	public void updateCurrentTitle(RouteParameters routeParameters) {
		// The route parameters are ignored.
		updateCurrentTitle();
	}

	private String getCurrentViewTitle() {
		Component content = getContent();
		if (content instanceof WithDynamicTitle) {
			WithDynamicTitle withDynamicTitle = (WithDynamicTitle) content;
			return withDynamicTitle.getViewTitle();
		}

		return MenuConfiguration.getPageHeader(getContent()).orElse("");
	}

	// rebuilds the side navigation on every navigation into this layout
	@Override
	public void beforeEnter(BeforeEnterEvent beforeEnterEvent) {
		// Relies on drawerScroller from init; a new navigation is built each time so the layout
		// content's entries match the moment of navigation.
		drawerScroller.setContent(createNavigation());
	}

	/**
	 * A non-clickable 20px blank entry for separating groups in the side navigation.
	 */
	public static SideNavItem createSpacer() {
		SideNavItem spacer = new SideNavItem("");
		spacer.getStyle().set("height", "20px");
		spacer.getStyle().set("pointer-events", "none");

		return spacer;
	}

	public static String getApplicationTitle(String subView) {
		// A null subView gives only the application title; "Orders" with title "Shop" gives
		// "Orders | Shop".
		return (subView != null ? (subView + " | ") : "") + ApplicationContext.applicationContext().getTitle();
	}
		
	/**
	 * Returns the first entry whose menu class equals the given one, or an empty Optional when
	 * none matches.
	 */
	public static Optional<MenuEntry> getMenuEntry(List<MenuEntry> menuEntries, Class menuClass) {
		return menuEntries.stream()
																			.filter(menuEntry -> menuEntry.menuClass().equals(menuClass))
																			.findFirst();
	}
}
