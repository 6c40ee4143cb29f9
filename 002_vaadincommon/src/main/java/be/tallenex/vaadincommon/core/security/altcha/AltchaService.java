package be.tallenex.vaadincommon.core.security.altcha;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.altcha.altcha.Altcha;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tools.jackson.databind.json.JsonMapper;

/**
 * Issues and checks ALTCHA proof-of-work challenges, the human verification of the anonymous
 * registration and forgot-password forms. Challenges are signed with the HMAC key
 * {@code security.altcha.hmac-key} (a random key per start when blank) and expire after
 * {@link #EXPIRES}.
 */
@Service
public class AltchaService {

    private static final Logger logger = LoggerFactory.getLogger(AltchaService.class);

    static final Duration EXPIRES = Duration.ofMinutes(10);

    private final String hmacKey;
    private final JsonMapper jsonMapper = JsonMapper.shared();
    private final Map<String, Instant> usedChallenges = new ConcurrentHashMap<>();

    public AltchaService(@Value("${security.altcha.hmac-key:}") String hmacKey) {
        this.hmacKey = hmacKey == null || hmacKey.isBlank() ? randomKey() : hmacKey;
    }

    /** A new signed challenge, as the JSON that the {@code <altcha-widget>} takes. */
    public String createChallengeJson() {
        try {
            Altcha.Challenge challenge = Altcha.createChallenge(new Altcha.ChallengeOptions()
                    .setHmacKey(hmacKey)
                    .setExpiresInSeconds(EXPIRES.toSeconds()));
            return jsonMapper.writeValueAsString(challenge);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create an ALTCHA challenge", e);
        }
    }

    /**
     * Whether the payload of the widget (base64 JSON) solves a challenge that this service signed
     * and that has not expired nor been accepted before.
     */
    public boolean verify(String payload) {
        if (payload == null || payload.isBlank()) {
            return false;
        }
        try {
            if (!Altcha.verifySolution(payload, hmacKey, true)) {
                return false;
            }
            Object challenge = jsonMapper.readValue(Base64.getDecoder().decode(payload), Map.class).get("challenge");
            Instant now = Instant.now();
            usedChallenges.values().removeIf(expiry -> expiry.isBefore(now));
            return usedChallenges.putIfAbsent(String.valueOf(challenge), now.plus(EXPIRES)) == null;
        } catch (Exception e) {
            logger.debug("Malformed ALTCHA payload refused", e);
            return false;
        }
    }

    private static String randomKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }
}
