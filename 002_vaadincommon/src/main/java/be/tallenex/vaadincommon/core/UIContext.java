package be.tallenex.vaadincommon.core;

import be.tallenex.vaadincommon.core.responsive.ResponsiveLayout;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.spring.annotation.UIScope;


import org.springframework.stereotype.Component;

/**
 * One instance per UI, holding that UI's layout and drawer state.
 */
@Component
@UIScope
public class UIContext {
	private CommonAppLayout appLayout;

	private boolean drawerOpen;
	private Integer drawerWidth;

	/**
	 * Created through the Vaadin instantiator so the UI scope applies. A current VaadinService is
	 * required.
	 */
	public static UIContext uiContext() {
		return VaadinService.getCurrent()
												.getInstantiator()
												.getOrCreate(UIContext.class);
	}

	public CommonAppLayout getAppLayout() {
		return appLayout;
	}

	public void setAppLayout(CommonAppLayout appLayout) {
		this.appLayout = appLayout;

		initDrawerWith();
	}

	private void initDrawerWith() {
	}

	/**
	 * The width arrives asynchronously, so getDrawerWidth returns null until the browser answers.
	 */
	public void setDrawerOpen(boolean drawerOpen) {
		this.drawerOpen = drawerOpen;

		// measure the drawer width in the browser once
		if (drawerWidth == null)
			UI.getCurrent().getPage()
					.executeJs("return document.querySelector('vaadin-app-layout').shadowRoot.querySelector('[part=\"drawer\"]').offsetWidth;")
					.then(Integer.class, width -> this.drawerWidth = (Integer) width);
	}

	public boolean isDrawerOpen() {
		return drawerOpen;
	}

	public Integer getDrawerWidth() {
		return drawerWidth;
	}

	/**
	 * Shows the layout's top navbar again after hideNavbar. Does nothing without a layout.
	 */
	public void showNavbar() {
		setNavbarHidden(false);
	}

	/**
	 * Hides the layout's top navbar, e.g. while a detail fills a small screen; the content then
	 * moves up into its place. Does nothing without a layout.
	 */
	public void hideNavbar() {
		setNavbarHidden(true);
	}

	private void setNavbarHidden(boolean hidden) {
		if (appLayout != null)
			appLayout.getElement()
					.executeJs("const navbar = this.shadowRoot && this.shadowRoot.querySelector('[part~=\"navbar\"]:not([bottom])'); if (navbar) navbar.style.display = $0 ? 'none' : '';", hidden);
	}

	/**
	 * Viewport width minus the open drawer: 1280 with an open 256px drawer gives 1024. Returns
	 * null while the viewport width is unknown, and ignores the drawer until it has been measured.
	 */
	public Integer getContentWidth() {
		Integer width = ResponsiveLayout.getWidthInPixels();
		if (width != null) {
			return width - ((drawerOpen && drawerWidth != null) ? drawerWidth : 0);
		}
		return null;
	}
}
