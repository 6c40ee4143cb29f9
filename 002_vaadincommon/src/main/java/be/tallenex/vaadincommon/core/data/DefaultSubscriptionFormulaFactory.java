/*
 * Spring component implementing SubscriptionFormulaFactory by passing name, description, price and
 * duration in months unchanged to the SubscriptionFormula constructor.
 */
package be.tallenex.vaadincommon.core.data;

import java.math.BigDecimal;

import org.springframework.stereotype.Component;

@Component
public class DefaultSubscriptionFormulaFactory implements SubscriptionFormulaFactory {
  @Override
  public SubscriptionFormula buildSubscriptionFormula(
    String name,
    String description,
    BigDecimal price,
    Integer durationMonths
  ) {
    return new SubscriptionFormula(
      name,
      description,
      price,
      durationMonths
    );
  }
}
