package be.tallenex.vaadincommon.core.views;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.CommonAppLayout;
import be.tallenex.vaadincommon.core.services.UserUiStateService;
import be.tallenex.vaadincommon.core.util.UiUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.router.MenuData;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.RouteConfiguration;
import com.vaadin.flow.router.RouteData;
import com.vaadin.flow.server.menu.MenuEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class DefaultLayoutContent implements LayoutContent {

    private final ViewAccessChecker viewAccessChecker;
    private final SideNavStatePersister sideNavStatePersister = new SideNavStatePersister(DefaultLayoutContent::uiStateService);

    public DefaultLayoutContent(ViewAccessChecker viewAccessChecker) {
        this.viewAccessChecker = viewAccessChecker;
    }

    /**
     * The menu routes in display order -- the same ones the sidenav renders,
     * in the same order.
     */
    public static List<RouteData> menuRoutesInOrder() {
        return menuRoutesInOrder(RouteConfiguration.forApplicationScope().getRegisteredAccessibleMenuRoutes(Collections.emptyList()));
    }

    /**
     * Given pre-collected routes, selects the displayable menu entries (those
     * carrying menu data, excluding {@code exclude = true}) and orders them by
     * {@code order ASC} (routes without an order last), tie-broken by title.
     */
    public static List<RouteData> menuRoutesInOrder(List<RouteData> serverRoutes) {
        // A missing order counts as Double.MAX_VALUE, so unordered routes sort last. Example:
        // orders 2, none, 1 give 1, 2, none; equal orders fall back to title, ignoring case, with
        // null titles last.
        Comparator<RouteData> byOrder = Comparator.comparingDouble(
                route -> route.getMenuData().order() != null ? route.getMenuData().order().doubleValue() : Double.MAX_VALUE);
        Comparator<RouteData> byTitle = Comparator.comparing(route -> route.getMenuData().title(), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        // Routes without menu data are dropped here, so toMenuEntry never sees null menu data.
        return serverRoutes.stream()
                .filter(route -> route.getMenuData() != null && !route.getMenuData().exclude())
                .sorted(byOrder.thenComparing(byTitle))
                .toList();
    }

    /**
     * The displayable menu entries, derived from {@link #menuRoutesInOrder()}.
     * These drive the sidenav.
     */
    protected List<MenuEntry> menuEntries() {
        return menuRoutesInOrder().stream().map(DefaultLayoutContent::toMenuEntry).toList();
    }

    @Override
    public void buildSideNavigation(SideNav nav) {
        // Access verdicts are memoized per view class while the scope is open; closing it ends the
        // memoization.
        try (MenuBuildScope build = MenuBuildScope.open()) {
            List<MenuEntry> entries = menuEntries().stream()
                    .filter(this::showMenuItem)
                    .toList();

            // Group entries that opted into the same @MenuGroup(value). A group is a
            // SideNavItem wrapping its members;
            // a view with no group stays a top-level item. One level of grouping only.
            Map<String, List<MenuEntry>> groupChildren = new LinkedHashMap<>();
            Map<String, MenuGroup> groupMeta = new HashMap<>();
            Map<String, Double> groupOrder = new HashMap<>();
            List<MenuNode> nodes = new ArrayList<>();
            for (MenuEntry entry : entries) {
                MenuGroup group = entry.menuClass() != null ? entry.menuClass().getAnnotation(MenuGroup.class) : null;
                // Only ungrouped entries are positioned by their own order; grouped entries are
                // positioned by their group's order.
                double entryOrder = entry.order() != null ? entry.order().doubleValue() : Double.MAX_VALUE;
                if (group != null && !group.value().isBlank()) {
                    String key = group.value();
                    // putIfAbsent returns null only for a key's first member, so each group gets
                    // one node, and groupMeta keeps the first member's annotation.
                    if (groupChildren.putIfAbsent(key, new ArrayList<>()) == null) {
                        groupMeta.put(key, group);
                        nodes.add(new MenuNode(group.order(), null, key));
                    }
                    groupChildren.get(key).add(entry);
                    // Example: members declaring group orders 5 and 3 place the group at 3.
                    groupOrder.merge(key, group.order(), Math::min);
                } else {
                    nodes.add(new MenuNode(entryOrder, entry, null));
                }
            }
            // Position each group by the smallest group order declared by its members,
            // then render all nodes in the order they sit.
            List<MenuNode> ordered = nodes.stream()
                    .map(n -> n.groupKey() != null ? new MenuNode(groupOrder.get(n.groupKey()), null, n.groupKey()) : n)
                    .sorted(Comparator.comparingDouble(MenuNode::order))
                    .toList();
            for (MenuNode node : ordered) {
                if (node.groupKey() == null) {
                    addSideNavItem(nav, node.entry());
                } else {
                    addSideNavGroup(nav, node.groupKey(), groupMeta.get(node.groupKey()), groupChildren.get(node.groupKey()));
                }
            }
        }
    }

    /**
     * One sidenav entry together with an optional decoration hook, applied to the
     * created sidenav item whether or not its view is grouped, so badges/adornments
     * render uniformly for bundled and unbundled views.
     */
    public record MenuItemSpec(MenuEntry entry, Consumer<SideNavItem> decorator) {
        public MenuItemSpec(MenuEntry entry) {
            this(entry, null);
        }
    }

    /**
     * Resolves a view class against the registered menu and appends it to {@code specs}
     * (skipping views that don't resolve).
     */
    protected void addSpec(List<MenuItemSpec> specs, List<MenuEntry> menuEntries, Class<?> viewClass) {
        addSpec(specs, menuEntries, viewClass, null);
    }

    protected void addSpec(List<MenuItemSpec> specs, List<MenuEntry> menuEntries, Class<?> viewClass, Consumer<SideNavItem> decorator) {
        CommonAppLayout.getMenuEntry(menuEntries, viewClass).ifPresent(entry -> specs.add(new MenuItemSpec(entry, decorator)));
    }

    /**
     * Renders pre-grouped menu entries using the same grouping rules as
     * {@link #buildSideNavigation(SideNav)}. Entries carrying
     * {@link MenuGroup @MenuGroup} are bundled into a collapsible group titled
     * from the annotation, placed at the position of their first member;
     * entries without it stay top-level, in list order.
     */
    protected void buildGroupedNavigation(SideNav nav, List<MenuItemSpec> specs) {
        try (MenuBuildScope build = MenuBuildScope.open()) {
            // Pre-bucket so each group renders once, at the position of its first member.
            LinkedHashMap<String, List<MenuItemSpec>> groups = new LinkedHashMap<>();
            // Holds MenuItemSpec items and String group keys in render order; instanceof tells
            // them apart below.
            List<Object> ordered = new ArrayList<>();
            for (MenuItemSpec spec : specs) {
                MenuGroup group = groupOf(spec.entry());
                String key = group != null && !group.value().isBlank() ? group.value() : null;
                if (key == null) {
                    ordered.add(spec);
                } else {
                    if (!groups.containsKey(key)) {
                        groups.put(key, new ArrayList<>());
                        ordered.add(key);
                    }
                    groups.get(key).add(spec);
                }
            }
            for (Object token : ordered) {
                if (token instanceof MenuItemSpec spec) {
                    // Null when the entry is hidden or its title already exists at the top level;
                    // the decorator runs only on an item that was created.
                    SideNavItem item = addSideNavItem(nav, spec.entry());
                    if (item != null && spec.decorator() != null) {
                        spec.decorator().accept(item);
                    }
                } else {
                    String key = (String) token;
                    addSideNavGroup(nav, key, groups.get(key));
                }
            }
        }
    }

    /** @deprecated use the variant taking specs instead of entries. */
    @Deprecated
    protected SideNavItem addSideNavGroup(SideNav nav, String key, MenuGroup meta, List<MenuEntry> children) {
        return addSideNavGroup(nav, key, children.stream().map(MenuItemSpec::new).toList());
    }

    protected SideNavItem addSideNavGroup(SideNav nav, String key, List<MenuItemSpec> members) {
        // Access is checked per member. With no visible member, nothing is added to nav and null
        // is returned.
        List<MenuItemSpec> visible = members.stream().filter(member -> showMenuItem(member.entry())).toList();
        if (visible.isEmpty()) {
            return null; // an all-restricted group hides its header too
        }
        SideNavItem group = new SideNavItem(UiUtil.getGroupTitle(key));
        // The icon comes from the first visible member whose @MenuGroup declares a non-blank icon.
        visible.stream()
                .map(member -> groupOf(member.entry()))
                .filter(anno -> anno != null && anno.icon() != null && !anno.icon().isBlank())
                .map(MenuGroup::icon)
                .findFirst()
                .ifPresent(icon -> group.setPrefixComponent(new SvgIcon(icon)));
        // Members without @MenuGroup are ignored. If none carry it, allMatch on an empty stream
        // gives true and the group opens by default.
        boolean defaultExpanded = visible.stream().map(member -> groupOf(member.entry())).filter(anno -> anno != null).allMatch(MenuGroup::expanded);
        for (MenuItemSpec spec : visible) {
            SideNavItem child = createSideNavItem(spec.entry());
            if (spec.decorator() != null) {
                spec.decorator().accept(child);
            }
            group.addItem(child);
        }
        SideNavGroups.markGroup(group, key);
        // In SINGLE_OPEN mode the group starts collapsed unless state was saved, whatever the
        // annotations say. Only user-originated toggles reach userToggled, so programmatic
        // setExpanded calls do not trigger it.
        if (getMenuGroupMode() == MenuGroupMode.SINGLE_OPEN) {
            // Exclusive mode: expansion is handled by userToggled; restore the
            // persisted expanded flag on rebuild.
            group.setExpanded(sideNavStatePersister.isGroupExpanded(key, false));
            group.getElement().addPropertyChangeListener("expanded", event -> {
                if (event.isUserOriginated()) {
                    SideNavGroups.userToggled(nav, group, sideNavStatePersister);
                }
            });
        } else {
            // Here every change to "expanded", programmatic ones included, is written back to the
            // persister.
            group.setExpanded(sideNavStatePersister.isGroupExpanded(key, defaultExpanded));
            group.getElement()
                    .addPropertyChangeListener("expanded", event -> sideNavStatePersister.setGroupExpanded(key, group.isExpanded()));
        }
        nav.addItem(group);
        return group;
    }

    @Override
    public void navigatedTo(SideNav nav, String locationPath) {
        if (getMenuGroupMode() == MenuGroupMode.SINGLE_OPEN) {
            // Only in SINGLE_OPEN mode is the group holding the current path opened after
            // navigation.
            SideNavGroups.revealGroupOf(nav, locationPath);
        }
    }

    /** Resolves the {@link MenuGroup} for an entry via its menu component class. */
    protected MenuGroup groupOf(MenuEntry entry) {
        Class<?> menuClass = entry.menuClass();
        return menuClass != null ? menuClass.getAnnotation(MenuGroup.class) : null;
    }

    private static Optional<UserUiStateService> uiStateService() {
        // No Spring context available: no state service.
        if (ApplicationContextProvider.getApplicationContext() == null) {
            return Optional.empty();
        }
        return Optional.of(ApplicationContextProvider.getBean(UserUiStateService.class));
    }

    static MenuEntry toMenuEntry(RouteData route) {
        MenuData menu = route.getMenuData();
        // Title fallback: a non-blank menu title, else the @PageTitle value, else the view's
        // simple class name.
        String title = Optional.ofNullable(menu.title())
                .filter(t -> !t.isBlank())
                .orElseGet(() -> Optional.ofNullable(route.getNavigationTarget().getAnnotation(PageTitle.class))
                        .map(PageTitle::value)
                        .orElse(route.getNavigationTarget().getSimpleName()));
        return new MenuEntry(menuPath(route.getTemplate()), title, menu.order(), menu.icon(), route.getNavigationTarget());
    }

    /** The concrete path a menu route navigates to: parameter placeholders dropped. */
    static String menuPath(String template) {
        // Empty and ":"-prefixed segments are dropped. Example: "orders/:id/edit" becomes
        // "/orders/edit", and "" becomes "/".
        return "/" + Arrays.stream(template.split("/"))
                .filter(segment -> !segment.isEmpty() && !segment.startsWith(":"))
                .collect(Collectors.joining("/"));
    }

    @Override
    public boolean showMenuItem(MenuEntry entry) {
        return hasAccess(entry);
    }

    /**
     * The auth check behind {@link #showMenuItem}. Inside a {@link MenuBuildScope} the
     * verdict is memoized by {@code menuClass}, so a view is evaluated at most once per build.
     */
    protected boolean hasAccess(MenuEntry menuEntry) {
        Class<?> view = menuEntry.menuClass();
        Optional<MenuBuildScope> build = MenuBuildScope.current();
        // Outside a build scope, or without a view class, every call goes straight to the checker.
        if (view == null || build.isEmpty()) {
            return viewAccessChecker.hasAccess(menuEntry);
        }
        // The cache key is the view class, shared with hasAccessToView. Within one build,
        // whichever check runs first decides the verdict for that class.
        return build.get().access(view, ignored -> viewAccessChecker.hasAccess(menuEntry));
    }

    /**
     * Access check keyed by the route-target view, for when the full {@link MenuEntry}
     * is not needed. Inside a {@link MenuBuildScope} it shares the per-build memoization.
     */
    protected boolean hasAccessToView(Class<? extends Component> viewClass) {
        return MenuBuildScope.current()
                .map(build -> build.access(viewClass, viewAccessChecker::hasAccessToView))
                .orElseGet(() -> viewAccessChecker.hasAccessToView(viewClass));
    }

    /**
     * Returns null when the entry is hidden or a duplicate; callers must allow for that.
     */
    protected SideNavItem addSideNavItem(SideNav nav, MenuEntry entry) {
        if (!showMenuItem(entry)) {
            return null;
        }

        String title = UiUtil.getViewTitle(entry.title());

        // Compares only the top-level items of nav, not group children.
        if (nav.getItems().stream().anyMatch(item -> item.getLabel().equals(title))) {
            return null;
        }

        // A spacer is inserted directly above the item of any view implementing MenuItemSpacer.
        if (MenuItemSpacer.class.isAssignableFrom(entry.menuClass())) {
            nav.addItem(CommonAppLayout.createSpacer());
        }

        SideNavItem sideNavItem = createSideNavItem(entry);
        nav.addItem(sideNavItem);
        return sideNavItem;
    }

    protected SideNavItem createSideNavItem(MenuEntry entry) {
        String title = UiUtil.getViewTitle(entry.title());
        String path = entry.path();

        if (entry.icon() != null) {
            return new SideNavItem(title, path, new SvgIcon(entry.icon()));
        } else {
            return new SideNavItem(title, path);
        }
    }
}
