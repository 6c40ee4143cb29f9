/*
 * ActionEvent without a payload, handed to RefreshGridHandler.onRefresh.
 */
package be.tallenex.vaadincommon.core.ui.components;

public class RefreshGridEvent extends ActionEvent {
}
