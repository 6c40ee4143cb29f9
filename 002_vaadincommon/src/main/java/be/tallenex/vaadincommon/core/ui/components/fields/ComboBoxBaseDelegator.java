/*
 * Exposes only the two refresh operations of an AbstractEditableComboBox, forwarding each call
 * unchanged to the wrapped instance held from construction.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

public class ComboBoxBaseDelegator {
    private AbstractEditableComboBox comboBoxBase;

    public ComboBoxBaseDelegator(AbstractEditableComboBox comboBoxBase) {
        this.comboBoxBase = comboBoxBase;
    }

    public void refreshLazyDataProvider() {
        comboBoxBase.refreshLazyDataProvider();
    }

    public void refreshItems() {
        comboBoxBase.refreshItems();
    }
}
