package be.tallenex.vaadincommon.core.views;

import be.tallenex.vaadincommon.core.services.UserUiStateService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Persists the side-nav UI state — {@link MenuGroup} expansion keyed by {@link MenuGroup#value()} and the drawer
 * open/closed flag — under a single {@code layout.sidenav} blob via the {@link UserUiStateService} API.
 * <p>
 * A stored {@link MenuGroup} entry always wins; the default passed to {@link #isGroupExpanded(String, boolean)}
 * applies only while a key has no stored value.
 */
public final class SideNavStatePersister {

	/**
	 * The UI-state key holding the whole side-nav state blob.
	 */
	static final String STATE_KEY = "layout.sidenav";

	private final Supplier<Optional<UserUiStateService>> serviceSupplier;

	public SideNavStatePersister(Supplier<Optional<UserUiStateService>> serviceSupplier) {
		this.serviceSupplier = serviceSupplier;
	}

	/**
	 * @return the remembered expanded state for {@code key}, or {@code defaultExpanded} when nothing valid is persisted
	 * for it.
	 */
	public boolean isGroupExpanded(String key, boolean defaultExpanded) {
		return load().map(SideNavStateJsonCodec.SideNavState::groups)
				.filter(groups -> groups.containsKey(key))
				.map(groups -> groups.get(key))
				.orElse(defaultExpanded);
	}

	/**
	 * Persists the expanded state of the group keyed {@code key} (merged into the stored blob; drawer flag preserved).
	 */
	public void setGroupExpanded(String key, boolean expanded) {
		SideNavStateJsonCodec.SideNavState current = load().orElse(empty());
		// Copied so the decoded or memoized map is never mutated.
		Map<String, Boolean> groups = new java.util.LinkedHashMap<>(current.groups());
		groups.put(key, expanded);
		save(groups, current.drawerOpen());
	}

	/**
	 * Persists the single-open expansion map — {@code expandedKey} expanded, every other known group collapsed (pass
	 * {@code null} to collapse all).
	 */
	public void setSingleExpandedGroup(String expandedKey) {
		SideNavStateJsonCodec.SideNavState current = load().orElse(empty());
		Map<String, Boolean> groups = new java.util.LinkedHashMap<>();
		// Example: stored {a:true, b:false} with expandedKey "c" saves {a:false, b:false, c:true}.
		// Groups never stored are not written.
		current.groups().keySet().forEach(key -> groups.put(key, false));
		if (expandedKey != null) {
			groups.put(expandedKey, true);
		}
		save(groups, current.drawerOpen());
	}

	/**
	 * @return the persisted drawer open state, or empty when never written.
	 */
	public Optional<Boolean> drawerOpen() {
		// Empty both when no blob exists and when the blob lacks drawerOpen.
		return load().map(SideNavStateJsonCodec.SideNavState::drawerOpen);
	}

	/**
	 * Persists the drawer open state (merged into the stored blob; groups preserved).
	 */
	public void setDrawerOpen(boolean open) {
		SideNavStateJsonCodec.SideNavState current = load().orElse(empty());
		save(current.groups(), open);
	}

	/**
	 * Reads the stored blob. Inside a {@link MenuBuildScope} the decoded state is memoized for the scope; outside one
	 * this always reads the service.
	 */
	private Optional<SideNavStateJsonCodec.SideNavState> load() {
		return MenuBuildScope.current()
				.map(scope -> scope.uiState(this::loadFromService))
				.orElseGet(this::loadFromService);
	}

	private Optional<SideNavStateJsonCodec.SideNavState> loadFromService() {
		// The supplier is asked again on every load; an empty Optional means no service, so every
		// read gives defaults.
		return serviceSupplier.get()
				.flatMap(service -> service.getRaw(STATE_KEY))
				.flatMap(SideNavStateJsonCodec::decode);
	}

	private void save(Map<String, Boolean> groups, Boolean drawerOpen) {
		// Each save writes the whole blob, so groups and the drawer flag must both be passed in.
		serviceSupplier.get().ifPresent(
				service -> service.putRaw(STATE_KEY, SideNavStateJsonCodec.encode(groups, drawerOpen)));
		// Keep the active scope in sync so later saves on the same rebuild build on this write.
		MenuBuildScope.current().ifPresent(MenuBuildScope::forgetUiState);
	}

	private static SideNavStateJsonCodec.SideNavState empty() {
		// A fresh mutable map each call, so callers never share state.
		return new SideNavStateJsonCodec.SideNavState(new java.util.LinkedHashMap<>(), null);
	}
}
