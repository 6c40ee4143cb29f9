/*
 * Shows a bar of tabs over a scrolling content area and keeps the selected tab in line with the
 * route's optional tab parameter. Subclasses register TabComponents through initTabComponents; the
 * tab id is the key that links each Tab, its component in tabComponents and the route segment.
 * Selecting a tab by hand navigates to the view route plus that id, after asking about unsaved
 * changes or validation errors in the current content. beforeEnter then picks the tab from the
 * route, with programmaticTabSelection set so that selection does not start a second navigation.
 * onResize switches every tab between icon only and icon plus label.
 */
package be.tallenex.vaadincommon.core.views.tabs;

import be.tallenex.vaadincommon.core.callback.Callback;
import be.tallenex.vaadincommon.core.responsive.HasResponsiveHandlers;
import be.tallenex.vaadincommon.core.ui.components.responsive.ResponsiveComponent;
import be.tallenex.vaadincommon.core.util.ConfirmDialogUtil;
import be.tallenex.vaadincommon.core.views.AbstractView;
import be.tallenex.vaadincommon.core.views.ViewRoute;
import be.tallenex.vaadincommon.core.views.crud.ViewConfig;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.ThemableLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.BeforeLeaveObserver;
import com.vaadin.flow.router.RouteParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Custom view with tabs.
 */
public abstract class TabsView extends AbstractView<VerticalLayout> implements HasResponsiveHandlers,
		BeforeEnterObserver, BeforeLeaveObserver, ThemableLayout {

	public static final String TAB = "tab";
	/**
	 * Route template segment: optional tab, detailObjectUUID and action parameters, where the
	 * action, when given, may only be "edit".
	 */
	public static final String TABS_VIEW_ROUTE_POSTFIX = "/:tab?/:detailObjectUUID?/:action?(edit)";

	private final Tabs tabs;
	private final VerticalLayout contentLayout;
	/**
	 * Keyed by tab id. A repeated id replaces the earlier component while both tabs stay in the
	 * bar.
	 */
	private Map<String, TabComponent> tabComponents = new HashMap<>();
	/**
	 * True only while beforeEnter selects a tab, so onTabSelected ignores changes that come from
	 * routing.
	 */
	private boolean programmaticTabSelection = false;

	public TabsView(ViewConfig viewConfig) {
		super(viewConfig);
		setSizeFull();
		setSpacing(false);
		setPadding(false);

		tabs = new Tabs();
		tabs.setWidthFull();

		contentLayout = new VerticalLayout();
		contentLayout.setSizeFull();
		contentLayout.getStyle().set("overflow-y", "auto"); // if content layout is too big, scroll on contentLayout instead of entire page.
		contentLayout.setSpacing(false);
		contentLayout.setPadding(false);

		VerticalLayout mainLayout = new VerticalLayout(this.tabs, contentLayout);
		mainLayout.setSpacing(false);
		mainLayout.setPadding(false);
		mainLayout.setSizeFull();
		// The content area takes all the height left under the tab bar.
		mainLayout.setFlexGrow(1, contentLayout);
		add(mainLayout);

		ResponsiveComponent.makeResponsive(this);
	}

	protected String getViewRoute(ViewRoute viewRouteTemplate) {
		return viewRouteTemplate.build();
	}

	protected void initTabComponents(TabComponent... tabComponents) {
		Arrays.stream(tabComponents).forEach(this::addTab);
		// The listener is added only after every tab is in place, so selection changes made while
		// adding tabs never reach onTabSelected.
		tabs.addSelectedChangeListener((ComponentEventListener<Tabs.SelectedChangeEvent>) this::onTabSelected);
	}

	private void onTabSelected(Tabs.SelectedChangeEvent event) {
		if (programmaticTabSelection || event.getSelectedTab() == null) {
			return;
		}

		Tab selectedTab = event.getSelectedTab();
		// The tab shown until now, read before any change; the callbacks below use it to restore
		// or compare the selection.
		TabView tabView = getTabsViewContent();
		String selectedTabId = selectedTab.getId().orElseThrow();
		String currentContentTabId = tabView != null ? tabView.getTabId() : null;

		if (selectedTabId.equals(currentContentTabId)) {
			return; // no need to update view/url.
		}

		// onSuccess navigates and swaps the content; onCancel puts the selection back on the tab
		// whose content is still shown.
		Callback action = new Callback() {
			@Override
			public void onSuccess() {
				// The no-argument getViewRoute() result is passed through getViewRoute(ViewRoute),
				// which builds it unless a subclass overrides it.
				String tabRoute = getViewRoute(getViewRoute());
				if (tabRoute != null) {
					UI.getCurrent().navigate(tabRoute + "/" + selectedTabId);
					// The tab shown may hold the navigation to ask about its unsaved changes; it
					// stays selected and shown until the navigation goes on.
					if (tabView != null && getTabsViewContent() == tabView) {
						onCancel();
						return;
					}
				}
				setContent(selectedTab);
			}

			@Override
			public void onCancel() {
				tabs.setSelectedTab(getTabById(currentContentTabId));
			}
		};

		try {
			// hasChanged or saveUnsavedChanges may throw ValidationException; the catch below then
			// asks whether to leave anyway.
			if(tabView != null && tabView.hasChanged()) {
				saveAndProceedIfConfirmed(action);
			} else {
				String route = getViewRoute(getViewRoute());

				if(route != null) {
					action.onSuccess();
				}
			}
		} catch (ValidationException ex) {
			proceedAfterValidationExceptionIfConfirmed(action);
		}
	}

	private void addTab(Tab tab, TabComponent tabComponent) {
		tabs.add(tab);
		tabComponents.put(tab.getId().orElseThrow(), tabComponent);
	}

	protected Tab addTab(TabComponent tabComponent) {
		Tab tab = new Tab(tabComponent.getLabel());
		tab.setId(tabComponent.getTabId());
		addTab(tab, tabComponent);
		return tab;
	}

	/**
	 * The content is replaced only when its tab id differs from the chosen tab's id. Choosing the
	 * tab that is already shown leaves its component and state untouched.
	 */
	private void setContent(Tab tab) {
		Component content = contentLayout.getChildren().findFirst().orElse(null);

		TabComponent currentTabComponent = null;

		if (content instanceof TabComponent) {
			currentTabComponent = (TabComponent) content;
		}

		String tabId = tab.getId().orElseThrow();

		if (currentTabComponent == null || !currentTabComponent.getTabId().equals(tabId)) {
			contentLayout.removeAll();
			if(tab == null) {
				return;
			}
			TabComponent tabComponent = tabComponents.get(tabId);
			if(tabComponent != null) {
				contentLayout.add(tabComponent);
			}
		}
	}

	protected void clearTabsContents() {
		contentLayout.removeAll();
	}

	protected TabView getTabsViewContent() {
		// The cast holds because only TabComponents are ever added to contentLayout, and it never
		// holds more than one at a time.
		return (TabView) contentLayout.getChildren().findFirst().orElse(null);
	}

	/**
	 * There are three outcomes: "Ja" saves and then proceeds, "Nee" proceeds without saving, and
	 * "Annuleer" restores the earlier tab.
	 */
	private void saveAndProceedIfConfirmed(Callback action) {
		ConfirmDialogUtil.rejectOrConfirm("Er zijn onbewaarde wijzigingen?",
				"Wenst u de wijzigingen nu te bewaren alvorens verder te gaan?",
				"Ja", event -> saveChangesAndProceed(action),
				"Nee", event -> action.onSuccess(),
				"Annuleer", event -> action.onCancel());
	}

	private void proceedAfterValidationExceptionIfConfirmed(Callback action) {
		ConfirmDialogUtil.askConfirmation("Er zijn validatie fouten?",
				"Bent u zeker dat u deze pagina wil verlaten? De wijzigingen zullen verloren gaan?",
				"Ok", event -> action.onSuccess(),
				"Annuleer", event -> action.onCancel());
	}

	/**
	 * A save that fails validation falls through to the question of whether to leave and lose the
	 * changes.
	 */
	private void saveChangesAndProceed(Callback action) {
		try {
			getTabsViewContent().saveUnsavedChanges();
			action.onSuccess();
		} catch (ValidationException e) {
			proceedAfterValidationExceptionIfConfirmed(action);
		}
	}

	@Override
	public void onResize(boolean smallDevice) {
		if (smallDevice) {
			tabComponents.keySet().forEach(tabId -> setTabIconOnly(getTabById(tabId)));
		} else {
			tabComponents.keySet().forEach(tabId -> setTabIconAndLabel(getTabById(tabId)));
		}
	}

	private Tab getTabById(String tabId) {
		return getTabsAsList().stream()
				.filter(tab -> tab.getId().orElseThrow().equals(tabId))
				.findFirst()
				.orElse(null);
	}

	private TabComponent getTabComponentById(String tabId) {
		return tabComponents.get(tabId);
	}

	private List<Tab> getTabsAsList() {
		List<Tab> tabsList = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			tabsList.add(tabs.getTabAt(i));
		}
		return tabsList;
	}

	private void setTabIconOnly(Tab tab) {
		if (tab == null) {
			return;
		}
		tab.removeAll();
		tab.add(tabComponents.get(tab.getId().orElseThrow()).getIcon());
	}

	private void setTabIconAndLabel(Tab tab) {
		if (tab == null) {
			return;
		}
		tab.removeAll();
		TabComponent tabComponent = tabComponents.get(tab.getId().orElseThrow());
		tab.add(tabComponent.getIcon(), new Span(tabComponent.getLabel()));
	}

	public Tabs getTabs() {
		return tabs;
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// For example, a route with tab "details" selects the tab whose id is "details". A missing
		// or unknown id selects the first tab.
		Tab tab = getTabFromRouteParameters(event.getRouteParameters());

		programmaticTabSelection = true;
		tabs.setSelectedTab(tab);
		programmaticTabSelection = false;

		TabComponent<?> tabComponent = getTabComponentById(tab.getId().orElseThrow());
		// The component gets the event before setContent attaches it.
		tabComponent.beforeEnter(event);
		setContent(tab);
	}

	@Override
	public void beforeLeave(BeforeLeaveEvent event) {
		TabView tabView = getTabsViewContent();
		if (tabView == null) {
			return;
		}
		TabComponent<?> tabComponent = getTabComponentById(tabView.getTabId());
		tabComponent.beforeLeave(event);
	}

	/**
	 * List.getFirst throws when there are no tabs, so initTabComponents must have added at least
	 * one tab before the first navigation.
	 */
	private Tab getTabFromRouteParameters(RouteParameters routeParameters) {
		Optional<String> tabId = routeParameters.get(TAB);
		Tab tab = null;
		if (tabId.isPresent()) {
			tab = getTabById(tabId.get());
		}
		if (tab == null) {
			tab = getTabsAsList().getFirst();
		}
		return tab;
	}
}
