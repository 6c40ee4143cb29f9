package be.tallenex.vaadincommon.app.services;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.AppTestBase;
import be.tallenex.vaadincommon.core.security.altcha.AltchaService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.altcha.altcha.Altcha;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Captcha: a challenge of the program's AltchaService, solved as the altcha widget
 * does it (the SHA-256 proof of work, its payload the base64 of the solution's JSON), is accepted; a
 * wrong number, a challenge signed with another key, or a blank or garbled payload is refused.
 */
public class AltchaServiceTest extends AppTestBase {

    @Autowired
    AltchaService altchaService;

    @Test
    void solvedChallengeIsAcceptedAndWrongOnesRefused() throws Exception {
        JsonNode challenge = JsonMapper.shared().readTree(altchaService.createChallengeJson());
        ObjectNode payload = solve(challenge);
        assertThat(altchaService.verify(encode(payload))).isTrue();

        assertThat(altchaService.verify(encode(payload.deepCopy().put("number", payload.path("number").asLong() + 1))))
                .isFalse();
        JsonNode forged = JsonMapper.shared().valueToTree(Altcha.createChallenge(
                new Altcha.ChallengeOptions().setHmacKey("not the program's key").setExpiresInSeconds(600L)));
        assertThat(altchaService.verify(encode(solve(forged)))).isFalse();
        assertThat(altchaService.verify("")).isFalse();
        assertThat(altchaService.verify("not base64 json")).isFalse();
    }

    /** What the widget does: finds the number whose SHA-256 of salt + number is the challenge. */
    public static ObjectNode solve(JsonNode challenge) throws Exception {
        Altcha.Solution solution = Altcha.solveChallenge(challenge.path("challenge").asString(),
                challenge.path("salt").asString(), Altcha.Algorithm.SHA256, challenge.path("maxnumber").asLong(), 0);
        assertThat(solution).isNotNull();
        return JsonMapper.shared().createObjectNode()
                .put("algorithm", challenge.path("algorithm").asString())
                .put("challenge", challenge.path("challenge").asString())
                .put("number", solution.number)
                .put("salt", challenge.path("salt").asString())
                .put("signature", challenge.path("signature").asString())
                .put("took", solution.took);
    }

    /** The payload as the widget sends it: base64 of its JSON. */
    public static String encode(ObjectNode payload) {
        return Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    }
}
