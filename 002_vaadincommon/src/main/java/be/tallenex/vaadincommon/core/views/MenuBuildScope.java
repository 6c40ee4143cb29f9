package be.tallenex.vaadincommon.core.views;

import com.vaadin.flow.server.VaadinRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Per-thread memo for menu resolution. While a scope is open, view access checks and the side-nav UI state are cached
 * so they are not re-queried while building the menu.
 * <p>
 * Scopes are pinned to the {@link VaadinRequest} in which they were opened; a scope whose request identity changed is
 * treated as closed.
 */
public final class MenuBuildScope implements AutoCloseable {

	/**
	 * Holds only the outermost scope. Nested scopes never replace it.
	 */
	private static final ThreadLocal<MenuBuildScope> CURRENT = new ThreadLocal<>();

	private final boolean outermost;
	private final VaadinRequest owner;
	private final Map<Class<?>, Boolean> access = new HashMap<>();
	/**
	 * Null means not loaded yet. Optional.empty means loaded, with nothing stored.
	 */
	private Optional<SideNavStateJsonCodec.SideNavState> uiState;

	private MenuBuildScope(boolean outermost) {
		this.outermost = outermost;
		// The request current at open time. current() drops the scope once the thread serves a
		// different request.
		this.owner = VaadinRequest.getCurrent();
	}

	/**
	 * Opens a scope; nested opens on the same thread leave the outermost one current and closing them is a no-op.
	 */
	public static MenuBuildScope open() {
		if (current().isPresent()) {
			// This inner instance's caches are never reached through current(), so lookups keep
			// using the outer scope.
			return new MenuBuildScope(false);
		}
		MenuBuildScope scope = new MenuBuildScope(true);
		CURRENT.set(scope);
		return scope;
	}

	/**
	 * The outermost scope opened on this thread, if any and still valid.
	 */
	static Optional<MenuBuildScope> current() {
		MenuBuildScope scope = CURRENT.get();
		if (scope == null) {
			return Optional.empty();
		}
		// Compared by identity, so a scope left on a pooled thread from an earlier request is
		// discarded, not reused.
		if (scope.owner != VaadinRequest.getCurrent()) {
			CURRENT.remove();
			return Optional.empty();
		}
		return Optional.of(scope);
	}

	boolean access(Class<?> viewClass, Predicate<Class<?>> resolve) {
		// Resolves each view class once per scope. A boxed predicate result is never null, so
		// every answer is cached.
		return access.computeIfAbsent(viewClass, resolve::test);
	}

	Optional<SideNavStateJsonCodec.SideNavState> uiState(Supplier<Optional<SideNavStateJsonCodec.SideNavState>> loader) {
		if (uiState == null) {
			uiState = loader.get();
		}
		return uiState;
	}

	/**
	 * Drops the memoized UI-state snapshot so the next read reloads it — called after the snapshot is saved so the scope keeps reflecting the stored state.
	 */
	void forgetUiState() {
		uiState = null;
	}

	@Override
	public void close() {
		// Closing a nested scope leaves the outer one current.
		if (this.outermost) {
			CURRENT.remove();
		}
	}
}
