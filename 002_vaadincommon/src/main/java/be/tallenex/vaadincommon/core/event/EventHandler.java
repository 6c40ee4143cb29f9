/*
 * Single-method callback contract that receives one event of type E.
 */
package be.tallenex.vaadincommon.core.event;

public interface EventHandler<E> {
	void handle(E event);
}
