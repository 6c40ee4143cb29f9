package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.LicenseRepository;
import be.tallenex.vaadincommon.core.data.UnpaidLicense;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Logs licenses that are in use while holding no PAID payment and not being covered by credit. It also logs pending
 * licenses that have waited for payment for more than a day without an open, pending or paid payment.
 *
 * <p>Both checks are read-only and only produce server warnings.
 */
@Component
public class UnpaidLicenseReport {

	private static final Logger logger = LoggerFactory.getLogger(UnpaidLicenseReport.class);

	private final LicenseRepository licenseRepository;

	public UnpaidLicenseReport(LicenseRepository licenseRepository) {
		this.licenseRepository = licenseRepository;
	}

	/**
	 * Runs both checks once the application is ready. Each check is isolated, so a failure in one does not skip the
	 * other.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void report() {
		// Only RuntimeException is caught, so an Error from the first check still stops the second
		// one.
		try {
			for (UnpaidLicense unpaid : licenseRepository.findUnpaidLicensesInUse()) {
				logger.warn(
						"License {} of account {} ({} \u2013 {}, \u20ac{}) is in use but has no PAID payment and is not covered by credit",
						unpaid.licenseId(), unpaid.accountId(), unpaid.startDate(), unpaid.endDate(), unpaid.price());
			}
		} catch (RuntimeException e) {
			logger.error("Could not check for unpaid licenses", e);
		}
		try {
			// Uses the server's local time at startup. For example, a start at 10:00 reports
			// pending licenses created before 10:00 the previous day. The checks run once per
			// application start.
			var createdBefore = LocalDateTime.now().minusDays(1);
			for (UnpaidLicense pending : licenseRepository.findPendingLicensesWithoutLivePayment(createdBefore)) {
				logger.warn(
						"License {} of account {} ({} \u2013 {}, \u20ac{}) has waited for payment for more than a day but has no open, pending or paid payment",
						pending.licenseId(), pending.accountId(), pending.startDate(), pending.endDate(), pending.price());
			}
		} catch (RuntimeException e) {
			logger.error("Could not check for pending licenses without a payment", e);
		}
	}
}
