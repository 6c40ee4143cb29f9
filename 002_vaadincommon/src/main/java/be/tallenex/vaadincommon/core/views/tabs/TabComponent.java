/*
 * An abstract full-size Div that is one tab's page: it holds the id, label and icon used to build
 * and redraw its tab, and it passes route enter and leave events on to the layout it wraps.
 */
package be.tallenex.vaadincommon.core.views.tabs;

import be.tallenex.vaadincommon.core.views.crud.AbstractLayout;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeLeaveEvent;

/**
 * Vaadin tab component
 */
public abstract class TabComponent<L extends AbstractLayout<?>> extends Div implements TabView {

	private String tabId;

	private String label;

	private Component icon;

	private L layout;

	public TabComponent(String tabId, String label, Component icon) {
		this.tabId = tabId;
		this.label = label;
		this.icon = icon;
		setSizeFull();
	}

	/**
	 * This must run before beforeEnter or beforeLeave can be called, since both of them use the
	 * layout field. It also attaches the layout as this Div's child, so the layout is what the tab
	 * shows.
	 */
	protected void setLayout(L layout) {
		this.layout = layout;
		add(layout);
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Component getIcon() {
		return icon;
	}

	public void setIcon(Component icon) {
		this.icon = icon;
	}

	@Override
	public String getTabId() {
		return tabId;
	}

	/**
	 * Called by TabsView before the tab's content is put on screen, so the layout gets the route
	 * event first.
	 */
	protected void beforeEnter(BeforeEnterEvent event) {
		layout.beforeEnter(event);
	}

	protected void beforeLeave(BeforeLeaveEvent event) {
		layout.beforeLeave(event);
	}
}
