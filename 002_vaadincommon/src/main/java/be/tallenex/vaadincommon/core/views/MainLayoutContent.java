/*
 * Marker type for main layout content; adds nothing to LayoutContent.
 */
package be.tallenex.vaadincommon.core.views;

public interface MainLayoutContent extends LayoutContent {
}
