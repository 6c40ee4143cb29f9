/*
 * The two modes a DetailModel can have: creating a new bean or editing an existing one.
 */
package be.tallenex.vaadincommon.core.ui.components.masterdetail;

public enum DetailModelMode {
	NEW, EDIT
}
