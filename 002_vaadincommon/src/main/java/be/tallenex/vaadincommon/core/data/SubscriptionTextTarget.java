/*
 * Kinds of subscription objects whose texts can be translated.
 */
package be.tallenex.vaadincommon.core.data;

public enum SubscriptionTextTarget {
  FORMULA,
  DURATION,
  DIMENSION
}
