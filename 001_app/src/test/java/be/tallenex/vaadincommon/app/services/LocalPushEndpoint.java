/*
 * Stands in for a browser push service during tests. The constructor starts an HTTP server on a
 * free local port. device() builds a subscription whose endpoint points at that port, and the
 * server queues every request it handles so a test can take them in order with next(timeout).
 * Device.decrypt undoes the aes128gcm body: it reads the header, runs ECDH with the sender's key
 * from that header, derives a key and a nonce with HKDF, opens the AES-GCM ciphertext and strips
 * the padding. close() must be called to free the port, so tests use try-with-resources.
 */
package be.tallenex.vaadincommon.app.services;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A push service on 127.0.0.1 (a JDK HttpServer) and the browser side of its subscriptions: each
 * {@link Device} has the P-256 key pair and auth secret a browser would make, and decrypts what it is
 * sent (RFC 8291, aes128gcm). An endpoint whose path starts with {@code /push/gone-} answers 410, as a
 * push service does for an expired subscription; the others answer 201.
 */
public final class LocalPushEndpoint implements AutoCloseable {

    /** A push request as the push service received it. */
    public record Received(String path, String contentEncoding, String authorization, byte[] body) {
    }

    /**
     * URL-safe base64 without padding, the form a PushSubscription's p256dh and auth keys take in
     * its JSON.
     */
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final HttpServer server;
    /**
     * The server's handler thread fills this queue and the test thread drains it. The blocking
     * queue makes that handoff thread-safe and lets next() wait for a request.
     */
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

    public LocalPushEndpoint() throws IOException {
        // Port 0 lets the operating system pick a free port, which device() reads back. A backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/push/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is queued before the response is sent, so it is already waiting by the
            // time the sender gets its status.
            received.add(new Received(path, exchange.getRequestHeaders().getFirst("Content-Encoding"),
                    exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends the status with no body. The "gone-" prefix that device(true)
            // writes into the path is what selects 410.
            exchange.sendResponseHeaders(path.startsWith("/push/gone-") ? 410 : 201, -1);
            exchange.close();
        });
        server.start();
    }

    /** A new browser subscription on this push service. */
    public Device device(boolean gone) throws GeneralSecurityException {
        // The "live-" or "gone-" prefix decides the status the handler answers with. The random
        // UUID keeps several devices on one server apart.
        return new Device("http://127.0.0.1:" + server.getAddress().getPort() + "/push/" + (gone ? "gone-" : "live-")
                + UUID.randomUUID());
    }

    /** The next push request received within the timeout, or null. */
    public Received next(long timeoutMillis) throws InterruptedException {
        // poll returns null when the timeout runs out instead of throwing, so a test can also
        // assert that nothing was sent.
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** One browser's subscription: endpoint, key pair and auth secret. */
    public static final class Device {

        private final String endpoint;
        private final KeyPair keys;
        /**
         * A 16-byte authentication secret, the size a browser creates, filled from SecureRandom in
         * the constructor.
         */
        private final byte[] auth = new byte[16];

        private Device(String endpoint) throws GeneralSecurityException {
            this.endpoint = endpoint;
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // secp256r1 is the P-256 curve that Web Push message encryption uses.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            this.keys = generator.generateKeyPair();
            new SecureRandom().nextBytes(auth);
        }

        public String endpoint() {
            return endpoint;
        }

        public String p256dh() {
            return B64.encodeToString(uncompressed((ECPublicKey) keys.getPublic()));
        }

        public String auth() {
            return B64.encodeToString(auth);
        }

        /** The JSON of the browser's {@code PushSubscription.toJSON()}. */
        public String subscriptionJson() {
            return "{\"endpoint\":\"" + endpoint + "\",\"expirationTime\":null,\"keys\":{\"p256dh\":\"" + p256dh()
                    + "\",\"auth\":\"" + auth() + "\"}}";
        }

        /** The plain text of an aes128gcm push body sent to this device. */
        public String decrypt(byte[] body) throws GeneralSecurityException {
            // The aes128gcm header is a 16-byte salt, a 4-byte record size, a 1-byte key-id length
            // and the key id, which here is the sender's uncompressed public key. Everything after
            // that is read as one record of ciphertext.
            ByteBuffer in = ByteBuffer.wrap(body);
            byte[] salt = new byte[16];
            in.get(salt);
            in.getInt(); // record size
            // The mask reads the length byte as unsigned, for example 65 for an uncompressed P-256
            // key.
            byte[] serverKey = new byte[in.get() & 0xff];
            in.get(serverKey);
            byte[] cipherText = new byte[in.remaining()];
            in.get(cipherText);

            // Bytes 1 to 32 are X and bytes 33 to 64 are Y; the leading 0x04 format byte is
            // skipped. The curve parameters are taken from the device's own key.
            ECPublicKey serverPublic = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                    new ECPoint(new BigInteger(1, Arrays.copyOfRange(serverKey, 1, 33)),
                            new BigInteger(1, Arrays.copyOfRange(serverKey, 33, 65))),
                    ((ECPublicKey) keys.getPublic()).getParams()));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keys.getPrivate());
            agreement.doPhase(serverPublic, true);
            byte[] shared = agreement.generateSecret();

            // The order follows RFC 8291: the label, then the receiver's key, then the sender's
            // key. Swapping the two keys would derive a different key, and decryption would fail.
            byte[] keyInfo = concat("WebPush: info\0".getBytes(StandardCharsets.US_ASCII),
                    uncompressed((ECPublicKey) keys.getPublic()), serverKey);
            // The auth secret is the salt and the ECDH secret is the input, giving the 32-byte key
            // material the next two derivations share.
            byte[] ikm = hkdf(auth, shared, keyInfo, 32);
            // The content key is 16 bytes for AES-128. The nonce below is 12 bytes, the GCM IV
            // size that RFC 8188 uses.
            byte[] cek = hkdf(salt, ikm, "Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.US_ASCII), 16);
            byte[] nonce = hkdf(salt, ikm, "Content-Encoding: nonce\0".getBytes(StandardCharsets.US_ASCII), 12);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag is 128 bits. doFinal throws if the tag does not match, which happens when
            // the body was not encrypted for this device's keys.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, nonce));
            byte[] padded = cipher.doFinal(cipherText);
            // The loop skips the trailing zero padding, so end stops on the delimiter byte, which
            // the String then leaves out. For example, "hi" followed by 0x02, 0x00 and 0x00 starts
            // at index 4 and stops at index 2, giving "hi".
            int end = padded.length - 1;
            while (padded[end] == 0) {
                end--;
            }
            // the last record ends in the delimiter 0x02
            return new String(padded, 0, end, StandardCharsets.UTF_8);
        }

        /**
         * A one-block HKDF: extract with HMAC over the salt, then expand with counter 1. One
         * SHA-256 block gives at most 32 bytes, which covers the 32, 16 and 12 asked for here.
         */
        private static byte[] hkdf(byte[] salt, byte[] ikm, byte[] info, int length) throws GeneralSecurityException {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            byte[] prk = mac.doFinal(ikm);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(concat(info, new byte[] {1})), length);
        }

        private static byte[] uncompressed(ECPublicKey key) {
            // The uncompressed point form is 0x04 followed by 32-byte X and 32-byte Y, 65 bytes in
            // all.
            return concat(new byte[] {4}, fixed32(key.getW().getAffineX()), fixed32(key.getW().getAffineY()));
        }

        /**
         * toByteArray can return 33 bytes, with a leading sign byte, or fewer than 32. The value
         * is right-aligned into 32 bytes: from 33 bytes only the last 32 are copied, and from 31
         * bytes the copy starts at out[1], leaving out[0] zero.
         */
        private static byte[] fixed32(BigInteger value) {
            byte[] bytes = value.toByteArray();
            byte[] out = new byte[32];
            int length = Math.min(bytes.length, 32);
            System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
            return out;
        }

        private static byte[] concat(byte[]... parts) {
            // The buffer is sized to the exact total length and filled in argument order, so
            // array() returns exactly the joined bytes.
            ByteBuffer out = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(part -> part.length).sum());
            Arrays.stream(parts).forEach(out::put);
            return out.array();
        }
    }
}
