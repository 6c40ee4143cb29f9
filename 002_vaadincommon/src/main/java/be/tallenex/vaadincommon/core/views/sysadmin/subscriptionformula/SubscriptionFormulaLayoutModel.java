/*
 * Holds the subscription formula list for a layout; the getter returns the same list reference the
 * setter stored, or null before any set.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionformula;

import be.tallenex.vaadincommon.core.data.SubscriptionFormula;

import java.util.List;

public class SubscriptionFormulaLayoutModel {
    private List<SubscriptionFormula> formulas;

    public List<SubscriptionFormula> getFormulas() {
        return formulas;
    }

    public void setFormulas(List<SubscriptionFormula> formulas) {
        this.formulas = formulas;
    }
}
