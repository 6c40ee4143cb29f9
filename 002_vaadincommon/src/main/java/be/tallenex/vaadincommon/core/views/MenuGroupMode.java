package be.tallenex.vaadincommon.core.views;

/**
 * How {@link MenuGroup} expansion interacts across groups.
 */
public enum MenuGroupMode {
	/** Each {@link MenuGroup} toggles open/closed independently. */
	INDEPENDENT,
	/** Expanding one {@link MenuGroup} collapses every other group — at most one is open at a time. */
	SINGLE_OPEN
}
