package be.tallenex.vaadincommon.responsive;

/**
 * Components registered with ResponsiveLayout, notified on every browser resize.
 */
public interface HasResponsiveHandlers {

    /**
     * Called when the page is resized
     *
     * @param smallDevice true if it's a small device, else false
     */
    void onResize(boolean smallDevice);
}
