/*
 * Tells a DetailModel whether it carries a new bean or one being edited.
 */
package be.tallenex.vaadincommon.ui.components.masterdetail;

public enum DetailModelMode {
  NEW, EDIT
}
