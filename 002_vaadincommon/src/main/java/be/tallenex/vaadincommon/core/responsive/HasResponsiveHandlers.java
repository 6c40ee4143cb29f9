/*
 * Callback for components told whether the viewport is currently small-device width.
 */
package be.tallenex.vaadincommon.core.responsive;

public interface HasResponsiveHandlers {

    void onResize(boolean smallDevice);

}
