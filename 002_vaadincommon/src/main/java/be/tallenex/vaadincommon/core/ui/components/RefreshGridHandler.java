package be.tallenex.vaadincommon.core.ui.components;

/**
 * Handles a {@link RefreshGridEvent}.
 */
public interface RefreshGridHandler {

    /**
     * Receives the refresh event raised for the grid.
     */
    void onRefresh(RefreshGridEvent refreshGridEvent);
}
