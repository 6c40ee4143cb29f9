package be.tallenex.vaadincommon.core.security.mfa;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.OptionalLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords of RFC 6238 with the parameters that
 * {@link MfaService#startEnrolment} puts in the {@code otpauth://} URI: HMAC-SHA1, 6 digits and a
 * 30-second time step.
 */
public final class Totp {

    private static final long STEP_SECONDS = 30;
    private static final int DIGITS = 6;
    private static final int MODULO = 1_000_000;
    /**
     * Steps accepted on either side of the current one, for clock drift between server and phone.
     */
    private static final int ALLOWED_DRIFT = 1;

    private Totp() {
    }

    /**
     * The time step whose code equals {@code code} — the current step or one step before or after
     * it — or empty when none does or the code is not six digits (spaces are ignored).
     */
    public static OptionalLong matchingStep(byte[] secret, String code, Instant now) {
        if (code == null) {
            return OptionalLong.empty();
        }
        String clean = code.replace(" ", "");
        if (!clean.matches("\\d{" + DIGITS + "}")) {
            return OptionalLong.empty();
        }
        byte[] given = clean.getBytes(StandardCharsets.US_ASCII);
        long current = Math.floorDiv(now.getEpochSecond(), STEP_SECONDS);
        for (long step = current - ALLOWED_DRIFT; step <= current + ALLOWED_DRIFT; step++) {
            byte[] expected = code(secret, step).getBytes(StandardCharsets.US_ASCII);
            // Constant-time comparison, so timing does not reveal how many digits matched.
            if (MessageDigest.isEqual(expected, given)) {
                return OptionalLong.of(step);
            }
        }
        return OptionalLong.empty();
    }

    /** The code of one time step (RFC 4226 HOTP with the step as counter), zero-padded. */
    static String code(byte[] secret, long step) {
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(step).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 is not available", e);
        }
        // Dynamic truncation: the low nibble of the last byte picks four bytes.
        int offset = hash[hash.length - 1] & 0x0F;
        int binary = ((hash[offset] & 0x7F) << 24)
                | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8)
                | (hash[offset + 3] & 0xFF);
        return String.format("%0" + DIGITS + "d", binary % MODULO);
    }
}
