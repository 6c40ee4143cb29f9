/*
 * Side navigation for the main layout, registered as a Spring component in place of the core
 * default. Every entry the base class builds is kept, then a spacer and a fixed star-icon link to
 * /custom are appended. Each menu entry is still rendered by the base addSideNavItem.
 */
package be.tallenex.vaadincommon.app.views;

import be.tallenex.vaadincommon.core.CommonAppLayout;
import be.tallenex.vaadincommon.core.views.DefaultMainLayoutContent;
import be.tallenex.vaadincommon.core.views.ViewAccessChecker;

import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.server.menu.MenuEntry;

import org.springframework.stereotype.Component;

@Component
public class CustomMainLayoutContent extends DefaultMainLayoutContent {
	public CustomMainLayoutContent(ViewAccessChecker viewAccessChecker) {
		super(viewAccessChecker);
	}

	@Override
	public void buildSideNavigation(SideNav nav) {
		// Base entries are added first, so the spacer and custom link always come last.
		super.buildSideNavigation(nav);

		// add spacer
		nav.addItem(CommonAppLayout.createSpacer());

		// add custom item
		SideNavItem customItem = new SideNavItem("Custom Section", "/custom", VaadinIcon.STAR.create());
		// A stable id lets styles or UI tests find this item.
		customItem.setId("custom-menu-item");
		nav.addItem(customItem);
	}

	@Override
	protected SideNavItem addSideNavItem(SideNav nav, MenuEntry entry) {
		if ("Dashboard".equals(entry.title())) {
			// no special handling for the dashboard entry yet
		}

		return super.addSideNavItem(nav, entry);
	}
}
