/*
 * Keeps handlers in a list and passes each event to them in the order they were added.
 */
package be.tallenex.vaadincommon.core.event;

import java.util.ArrayList;
import java.util.List;

public class EventHandlers<E> {
	private final List<EventHandler<E>> handlers = new ArrayList<>();

	public void add(EventHandler<E> eventHandler) {
		handlers.add(eventHandler);
	}

	public void execute(E event) {
		// One throwing handler stops the rest.
		handlers.forEach(eventHandler -> eventHandler.handle(event));
	}
}
