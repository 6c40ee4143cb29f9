/*
 * Multi-select id combo box over the "PRODUCT_LABELS" list of the session's account, read at
 * construction.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.session.SessionContext;

public class ProductLabelsIdComboBox extends ApplicationListIdMultiSelectComboBox {

    public ProductLabelsIdComboBox(String label) {
        super(SessionContext.sessionContext().getAccountId(), label, "PRODUCT_LABELS");
    }

}
