/*
 * Exposes a push subscription's endpoint, public key and auth secret.
 */
package be.tallenex.vaadincommon.core.services;

public interface IPushSubscription {
    String getEndpoint();
    String getPublicKey();
    String getAuthSecret();
}
