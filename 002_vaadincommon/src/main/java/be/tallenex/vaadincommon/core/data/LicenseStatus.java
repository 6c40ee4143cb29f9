/*
 * Lifecycle states a license moves through, from trial to payment and expiry.
 */
package be.tallenex.vaadincommon.core.data;

public enum LicenseStatus {
	TRIAL, ACTIVE, EXPIRING_SOON, EXPIRED, CANCELLED, PENDING_PAYMENT
}
