package be.tallenex.vaadincommon.core.views;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Helper for the {@link MenuGroup} menu-group feature on {@code SideNav}/{@code SideNavItem}.
 * <p>
 * A group is a root-level {@link SideNavItem} ("group anchor") marked via {@link #markGroup}. These helpers only ever
 * expand/collapse items that were explicitly marked as group anchors, never any other root-level {@link SideNavItem}.
 */
public final class SideNavGroups {

	/**
	 * {@link ComponentUtil} data key under which a group anchor's key is stored.
	 */
	private static final String GROUP_KEY = SideNavGroups.class.getName() + ".key";

	private SideNavGroups() {
	}

	/**
	 * Marks {@code group} as a {@link MenuGroup} group anchor with the given stable key.
	 */
	public static void markGroup(SideNavItem group, String groupKey) {
		ComponentUtil.setData(group, GROUP_KEY, groupKey);
	}

	/**
	 * The {@link MenuGroup} key of {@code child}; empty when it is not a group anchor.
	 */
	public static Optional<String> groupKey(SideNavItem child) {
		return Optional.ofNullable((String) ComponentUtil.getData(child, GROUP_KEY));
	}

	/**
	 * {@code path} is the location itself (leading/trailing {@code /} trimmed) or a proper ancestor with a
	 * {@code /}-boundary.
	 */
	public static boolean matchesPath(String path, String location) {
		if (path == null || location == null) {
			return false;
		}
		// Example: "admin" matches "/admin/" and "admin/users" but not "administrator", because a
		// '/' boundary is required.
		var p = trimSlashes(path);
		var l = trimSlashes(location);
		if (p.isEmpty()) {
			// An empty or all-slash path matches only the root location.
			return l.isEmpty();
		}
		return l.equals(p) || l.startsWith(p + "/");
	}

	/**
	 * Expands the single group whose subtree best covers {@code location} (collapsing all others) and, when location is
	 * under no group, keeps only the first open group expanded.
	 */
	public static void revealGroupOf(SideNav sideNav, String location) {
		List<SideNavItem> groups = groups(sideNav);
		// Groups with no covering child are skipped. Stream.max keeps the earlier group on a tie.
		var best = groups.stream()
				.filter(g -> longestMatch(g, location) >= 0)
				.max(Comparator.comparingInt(g -> longestMatch(g, location)));
		if (best.isPresent()) {
			// Exactly one group ends expanded; this includes collapsing groups that were open.
			groups.forEach(g -> g.setExpanded(g == best.get()));
		} else {
			// Under no group: keep the first open one, collapse the rest.
			var keep = false;
			for (SideNavItem g : groups) {
				if (g.isExpanded()) {
					// Example: with groups A (open), B (closed) and C (open), A stays open and C
					// is collapsed.
					g.setExpanded(!keep);
					keep = true;
				}
			}
		}
	}

	/**
	 * Applies single-open semantics when a {@link MenuGroup} is toggled by the user and persists the result.
	 */
	public static void userToggled(SideNav sideNav, SideNavItem groupItem, SideNavStatePersister persister) {
		if (groupItem.isExpanded()) {
			groups(sideNav).stream().filter(other -> other != groupItem).forEach(other -> other.setExpanded(false));
		}
		// A collapse, or an anchor without a key, persists null, which stores every known group as
		// collapsed.
		persister.setSingleExpandedGroup(groupItem.isExpanded() ? groupKey(groupItem).orElse(null) : null);
	}

	private static List<SideNavItem> groups(SideNav sideNav) {
		// Only root-level items carrying a key count; unmarked root items are never touched.
		return sideNav.getItems().stream().filter(item -> groupKey(item).isPresent()).toList();
	}

	/**
	 * Length of the longest {@link MenuGroup} child path covering {@code location}, or {@code -1} if none.
	 */
	private static int longestMatch(SideNavItem group, String location) {
		return group.getItems().stream()
				.map(child -> coveringPath(child, location))
				.flatMap(Optional::stream)
				.mapToInt(p -> trimSlashes(p).length())
				.max()
				.orElse(-1);
	}

	/**
	 * The longest of {@code child}'s own or direct-sub-item path (including path aliases; direct-child
	 * only, deeper leaves are ignored) that covers {@code location} per {@link #matchesPath}, empty when none.
	 */
	public static Optional<String> coveringPath(SideNavItem child, String location) {
		return Stream.concat(Stream.of(child), child.getItems().stream())
				.flatMap(item -> Stream.concat(Stream.of(item.getPath()), item.getPathAliases().stream()))
				.filter(path -> matchesPath(path, location))
				.max(Comparator.comparingInt(p -> trimSlashes(p).length()));
	}

	private static String trimSlashes(String s) {
		var start = 0;
		var end = s.length();
		// Example: "//a/b/" becomes "a/b" and "///" becomes "". Inner slashes are kept.
		while (start < end && s.charAt(start) == '/') {
			start++;
		}
		while (end > start && s.charAt(end - 1) == '/') {
			end--;
		}
		return s.substring(start, end);
	}
}
