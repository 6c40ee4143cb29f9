package be.tallenex.vaadincommon.core.views;

import be.tallenex.vaadincommon.core.data.User;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.server.AbstractStreamResource;
import com.vaadin.flow.server.menu.MenuEntry;

import java.util.List;
import java.util.Optional;

/**
 * Callbacks through which an application fills and tunes the common app layout. Every member
 * except buildSideNavigation has a default, so implementations override only what they need.
 */
public interface LayoutContent {

	default Component createMainTitleComponent() {
		// The default supplies no main title component.
		return null;
	}

	/**
	 * The only required hook: it must add the side-nav items onto the given SideNav.
	 */
	void buildSideNavigation(SideNav sideNav);

	enum UserMenuPosition {
		TOP,
		BOTTOM
	}

	enum AvatarPosition {
		LEFT,
		RIGHT,
		TOP,
		BOTTOM
	}

	/**
	 * Re-creates the side navigation items a lot like {@link #buildSideNavigation(SideNav)} does, so the implementation should create the SideNavItems and add
	 * them on the {@link SideNav}. Default is a no-op.
	 *
	 * @param sideNav
	 */
	default void refreshSideNavigation(SideNav sideNav) {
	}

	/**
	 * The identity of the navigation root this layout describes. Two {@link LayoutContent} instances describing the same root should return the same key.
	 * Defaults to {@code null}.
	 */
	default Object navigationKey() {
		return null;
	}

	default boolean showMenuItem(MenuEntry menuEntry) {
		// The default shows every menu entry.
		return true;
	}

	default Component createSubTitleComponent() {
		return null;
	}

	/**
	 * Add additional User menu entries
	 *
	 * @param userMenu
	 */
	default void addUserMenuItems(MenuItem userMenu) {
	}

	default List<Component> createNavbarActions() {
		// The default is an immutable empty list.
		return List.of();
	}

	default Component createNavbarTitleAddon() {
		return null;
	}

	default UserMenuPosition getUserMenuPosition() {
		// By default the user menu sits at the bottom and the avatar to the left.
		return UserMenuPosition.BOTTOM;
	}

	default AvatarPosition getAvatarPosition() {
		return AvatarPosition.LEFT;
	}

	default boolean isDrawerDark() {
		return false;
	}

	/**
	 * How a {@link MenuGroup}'s expansion interacts with other groups. {@link MenuGroupMode#INDEPENDENT} (default) means each group
	 * toggles on its own; {@link MenuGroupMode#SINGLE_OPEN} means expanding one group automatically collapses the others.
	 *
	 * @return the menu-group expansion mode for this layout
	 */
	default MenuGroupMode getMenuGroupMode() {
		return MenuGroupMode.INDEPENDENT;
	}

	/**
	 * Called when the side-nav navigation target changes. Default is a no-op.
	 *
	 * @param sideNav
	 *            the side-nav for the view being entered
	 * @param locationPath
	 *            the URL path of the location being entered
	 */
	default void navigatedTo(SideNav sideNav, String locationPath) {
	}

	default Optional<AbstractStreamResource> avatarImageResource(User user) {
		// Empty by default, meaning no avatar image is supplied for the user.
		return Optional.empty();
	}

	default Optional<Component> myProfileExtraContent(User user) {
		return Optional.empty();
	}
}
