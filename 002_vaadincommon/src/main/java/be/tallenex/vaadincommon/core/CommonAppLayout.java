package be.tallenex.vaadincommon.core;

import be.tallenex.vaadincommon.core.data.IUser;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.responsive.ResponsiveLayout;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.views.DefaultLayoutContent;
import be.tallenex.vaadincommon.core.views.LayoutContent;
import be.tallenex.vaadincommon.core.views.MenuAccessChecker;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.avatar.Avatar;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Footer;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Header;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.dom.PropertyChangeListener;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.menu.MenuConfiguration;
import com.vaadin.flow.server.menu.MenuEntry;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/**
 * Application shell with the app name, an optional subtitle, the side navigation and a user footer
 * in the drawer, and a drawer toggle and view title in the navbar. The constructor builds none of
 * these, so init() must run before the layout is entered, or beforeEnter hits a null
 * drawerScroller.
 */
public class CommonAppLayout extends AppLayout implements BeforeEnterObserver {
	private final ApplicationContext applicationContext;
	private final AuthenticatedUser authenticatedUser;
	private final LayoutContent layoutContent;

	private H1 viewTitle;
	private Scroller drawerScroller;
	protected SideNav nav;

	public CommonAppLayout(UIContext uiContext, ApplicationContext applicationContext, AuthenticatedUser authenticatedUser, MenuAccessChecker accessChecker) {
		this(uiContext, applicationContext, authenticatedUser, new DefaultLayoutContent(accessChecker));
	}

	public CommonAppLayout(UIContext uiContext, ApplicationContext applicationContext, AuthenticatedUser authenticatedUser, LayoutContent layoutContent) {
		this.applicationContext = applicationContext;
		this.authenticatedUser = authenticatedUser;
		this.layoutContent = layoutContent;

		ResponsiveLayout.makeResponsive();

		uiContext.setAppLayout(this);
		// The client owns the drawer's open state. Every change is mirrored into UIContext so that
		// getContentWidth can subtract the drawer width.
		getElement().addPropertyChangeListener("drawerOpened", (PropertyChangeListener & Serializable) event -> {
			uiContext.setDrawerOpen(Boolean.parseBoolean(event.getValue().toString()));
		});
	}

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

		addToNavbar(true, toggle, viewTitle);
	}

	private void addDrawerContent() {
		Span appName = new Span(applicationContext.getTitle());
		appName.addClassNames("font-semibold", "text-l");
		Header header = new Header(appName);
		addToDrawer(header);

		Component subTitleComponent = createSubTitleComponent();
		if (subTitleComponent != null) {
			addToDrawer(subTitleComponent);
		}

		drawerScroller = new Scroller(createNavigation());
		addToDrawer(drawerScroller, createFooter());
	}

	/**
	 * Hook for subclasses to add a component under the app name. Returning null adds nothing.
	 */
	protected Component createSubTitleComponent() {
		return null;
	}

	/**
	 * The nav field is replaced on every call, so it always points at the navigation currently
	 * shown.
	 */
	private SideNav createNavigation() {
		nav = new SideNav();
		buildSideNavigation(nav);

		return nav;
	}

	protected void buildSideNavigation(SideNav nav) {
		layoutContent.buildSideNavigation(nav);
	}

	private Footer createFooter() {
		Footer layout = new Footer();

		Optional<IUser> maybeUser = authenticatedUser.get();
		if (maybeUser.isPresent()) {
			// The authenticated user is cast to User, so only that implementation of IUser is
			// supported here.
			var user = (User) maybeUser.get();

			Avatar avatar = new Avatar(user.getName());
			if (user.getProfilePicture() != null) {
				// The stream factory reads getProfilePicture() again each time the resource is
				// requested.
				StreamResource resource = new StreamResource("profile-pic", (InputStreamFactory & Serializable) () -> new ByteArrayInputStream(user.getProfilePicture()));
				avatar.setImageResource(resource);
				avatar.setThemeName("xsmall");
				avatar.getElement().setAttribute("tabindex", "-1");
			}

			MenuBar userMenu = new MenuBar();
			userMenu.setId("user-menu");
			userMenu.setThemeName("tertiary-inline contrast");

			// The label stays empty because the avatar, name and dropdown icon are added as the
			// item's content below.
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

			MenuItem logout = userName.getSubMenu().addItem("Sign out", (ComponentEventListener & Serializable) e -> authenticatedUser.logout());
			logout.setId("logout");

			// Hook for subclasses to add entries to the user submenu after "Sign out".
			addUserMenuItems(userName);

			layout.add(userMenu);
		} else {
			// This relative link matches the "login" route that RouteConfig registers.
			Anchor loginLink = new Anchor("login", "Sign in");
			layout.add(loginLink);
		}

		return layout;
	}

	protected void addUserMenuItems(MenuItem userName) {
	}

	@Override
	protected void afterNavigation() {
		super.afterNavigation();
		updateCurrentTitle();
	}

	public void updateCurrentTitle() {
		// Does nothing until init() has created the title component.
		if (viewTitle == null) {
			return;
		}

		viewTitle.setText(getCurrentViewTitle());
	}

	private String getCurrentViewTitle() {
		Component content = getContent();
		// A WithDynamicTitle view takes precedence over the menu page header. If neither applies,
		// the title is empty.
		if (content instanceof WithDynamicTitle) {
			WithDynamicTitle withDynamicTitle = (WithDynamicTitle) content;
			return withDynamicTitle.getViewTitle();
		}

		return MenuConfiguration.getPageHeader(getContent()).orElse("");
	}

	// rebuilds the side navigation on every navigation into this layout
	@Override
	public void beforeEnter(BeforeEnterEvent beforeEnterEvent) {
		drawerScroller.setContent(createNavigation());
	}

	/**
	 * An empty, non-clickable 20px item used to add vertical space between navigation entries.
	 */
	public static SideNavItem createSpacer() {
		SideNavItem spacer = new SideNavItem("");
		spacer.getStyle().set("height", "20px");
		spacer.getStyle().set("pointer-events", "none");

		return spacer;
	}

	/**
	 * With subView "Users" and title "App" this gives "Users | App". A null subView gives just
	 * "App".
	 */
	public static String getApplicationTitle(String subView) {
		return (subView != null ? (subView + " | ") : "") + ApplicationContext.applicationContext().getTitle();
	}
		
	/**
	 * Matches on the exact class and returns the first hit, or empty if none match.
	 */
	public static Optional<MenuEntry> getMenuEntry(List<MenuEntry> menuEntries, Class menuClass) {
		return menuEntries.stream()
																			.filter(menuEntry -> menuEntry.menuClass().equals(menuClass))
																			.findFirst();
	}
}
