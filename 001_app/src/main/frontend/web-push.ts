/**
 * Page-level helper for the Web Push scripts that AltPushView runs through executeJs.
 *
 * urlBase64ToUint8Array decodes a base64url string (the VAPID public key of WebPushService.getPublicKey)
 * into the bytes that PushManager.subscribe takes as applicationServerKey. The key is padded with '=' to
 * a multiple of four characters before decoding.
 */
declare global {
  interface Window {
    urlBase64ToUint8Array(base64String: string): Uint8Array;
  }
}

window.urlBase64ToUint8Array = (base64String: string): Uint8Array => {
  const padded = base64String + '='.repeat((4 - (base64String.length % 4)) % 4);
  const raw = window.atob(padded.replace(/-/g, '+').replace(/_/g, '/'));
  const bytes = new Uint8Array(raw.length);
  for (let i = 0; i < raw.length; i++) {
    bytes[i] = raw.charCodeAt(i);
  }
  return bytes;
};

export {};
