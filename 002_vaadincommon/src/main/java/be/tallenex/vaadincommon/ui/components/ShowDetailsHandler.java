/*
 * Callback that takes a ShowDetailsEvent, with the item type left raw.
 */
package be.tallenex.vaadincommon.ui.components;

public interface ShowDetailsHandler {

    void onShowDetails(ShowDetailsEvent showDetailsEvent);
}
