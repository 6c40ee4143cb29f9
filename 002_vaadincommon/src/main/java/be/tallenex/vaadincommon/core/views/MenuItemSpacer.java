package be.tallenex.vaadincommon.core.views;

/**
 * Marker interface to indicate a space should be added in the menu.
 */
public interface MenuItemSpacer {
}
