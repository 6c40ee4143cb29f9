/*
 * Two-state flag marking a membership as active or inactive.
 */
package be.tallenex.vaadincommon.core.data;

public enum MembershipStatus {
	ACTIVE, INACTIVE
}
