/*
 * Builds a SubscriptionFormula from a name, description, price and duration in months.
 */
package be.tallenex.vaadincommon.core.data;

import java.math.BigDecimal;

public interface SubscriptionFormulaFactory {

    SubscriptionFormula buildSubscriptionFormula(String name, String description, BigDecimal price,
            Integer durationMonths);
}
