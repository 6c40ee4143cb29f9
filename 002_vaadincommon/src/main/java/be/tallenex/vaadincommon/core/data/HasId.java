/*
 * Marks types that expose a Long database identifier through getId.
 */
package be.tallenex.vaadincommon.core.data;

public interface HasId {
  Long getId();
}
