/*
 * Marks types that expose a string uuid through getUuid.
 */
package be.tallenex.vaadincommon.core.data;

public interface HasUuid {
  String getUuid();
}
