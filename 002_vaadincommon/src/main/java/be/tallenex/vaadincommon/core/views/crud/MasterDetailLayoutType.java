/*
 * Selects how MasterDetailLayout.init shows details: split, dialog or separate page.
 */
package be.tallenex.vaadincommon.core.views.crud;

public enum MasterDetailLayoutType {
    SPLIT, DIALOG, PAGE
}
