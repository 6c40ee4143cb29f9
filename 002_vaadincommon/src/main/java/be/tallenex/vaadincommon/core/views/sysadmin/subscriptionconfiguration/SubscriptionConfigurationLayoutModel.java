/*
 * Holds the list of subscription configurations for a layout through a plain getter and setter,
 * without copying or checking the list.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration;

import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;

import java.util.List;

public class SubscriptionConfigurationLayoutModel {

  /**
   * Stays null until setConfigurations is called, so getConfigurations can return null.
   */
  private List<SubscriptionConfiguration> configurations;

  public List<SubscriptionConfiguration> getConfigurations() {
    return configurations;
  }

  public void setConfigurations(final List<SubscriptionConfiguration> configurations) {
    this.configurations = configurations;
  }
}
