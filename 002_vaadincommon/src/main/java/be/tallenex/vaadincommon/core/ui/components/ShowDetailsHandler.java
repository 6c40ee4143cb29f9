/*
 * Single-method callback that receives a ShowDetailsEvent.
 */
package be.tallenex.vaadincommon.core.ui.components;

public interface ShowDetailsHandler {

    void onShowDetails(ShowDetailsEvent event);
}
