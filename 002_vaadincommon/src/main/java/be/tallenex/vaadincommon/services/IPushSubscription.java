/*
 * Exposes the three string values of a push subscription: endpoint, public key and auth secret.
 */
package be.tallenex.vaadincommon.services;

public interface IPushSubscription {

	String getEndpoint();

	String getPublicKey();

	String getAuthSecret();
}
