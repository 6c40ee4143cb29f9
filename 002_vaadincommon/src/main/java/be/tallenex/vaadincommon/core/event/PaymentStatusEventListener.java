package be.tallenex.vaadincommon.core.event;

import be.tallenex.vaadincommon.core.util.UIBroadcaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Event listener that handles payment status changes asynchronously.
 */
@Component
public class PaymentStatusEventListener {
	private static final Logger logger = LoggerFactory.getLogger(PaymentStatusEventListener.class);
	
	/**
	 * Handles payment status changed events asynchronously.
	 * 
	 * @param event The payment status changed event
	 */
	@Async
	@EventListener
	public void handlePaymentStatusChanged(PaymentStatusChangedEvent event) {
		// Runs on an executor thread after publication, so the publisher is not held up by
		// broadcasting.
		logger.info("Handling PaymentStatusChangedEvent: {}", event);
		
		// Broadcast failures are caught and logged here, so they never reach the async executor's
		// default handling.
		try {
			// Log the change for every connected UI instance
		  UIBroadcaster.broadcast((ui) -> {
		    logger.debug("Broadcasting payment status change to UI {}", ui.getUIId());
		  });
		} catch (Exception e) {
			logger.error("Error broadcasting payment status change", e);
		}
	}
}
