/*
 * Runs real MfaService instances against a mocked UserMfaRepository whose saves land in an
 * AtomicReference, so a service built for a later instant sees what an earlier one stored. Each
 * service gets Clock.fixed, so which code it accepts depends only on the instant passed to
 * service(). The second test checks MfaSecretCipher on its own, and also the key check made when
 * the service is built.
 */
package be.tallenex.vaadincommon.core.security.mfa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import be.tallenex.vaadincommon.core.data.MfaReminderDismissalRepository;
import be.tallenex.vaadincommon.core.data.MfaTrustedRememberMeRepository;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.data.UserMfa;
import be.tallenex.vaadincommon.core.data.UserMfaRepository;
import be.tallenex.vaadincommon.core.security.SecurityAlerts;
import be.tallenex.vaadincommon.core.services.UserService;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;

/**
 * MFA: the TOTP codes that MfaService accepts at enrolment and login, and the cipher that
 * keeps the secret at rest.
 */
class MfaRulesTest {

    /** The SHA-1 secret of RFC 6238's test vectors; its codes at 59 s and 1111111109 s are known. */
    private static final byte[] RFC_SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    @Test
    void totpCodeIsAcceptedOnceAndWrongOrStaleCodesAreRefused() {
        String secret = Base32.encode(RFC_SECRET);
        User user = new User();
        user.setId(7L);
        user.setUsername("mfa-user");
        // Acts as a one-row store for user 7: save replaces the row, and findByUserId returns it,
        // or empty before the first save.
        AtomicReference<UserMfa> stored = new AtomicReference<>();
        UserMfaRepository repository = mock(UserMfaRepository.class);
        when(repository.findByUserId(7L)).thenAnswer(i -> Optional.ofNullable(stored.get()));
        when(repository.save(any())).thenAnswer(i -> {
            stored.set(i.getArgument(0));
            return i.getArgument(0);
        });
        // MFA is switched on with the key test-key, which the last assertion of the next test
        // shows to be required.
        MfaSettings settings = new MfaSettings(true, MfaRequirement.NONE, "test-key", "Test");

        // RFC 6238: 94287082 at 59 s, 07081804 at 1111111109 s (6 digits: the last six).
        MfaService at59 = service(settings, repository, Instant.ofEpochSecond(59));
        // This code is one digit off the code due at 59 s, so enrolment is refused with an empty
        // result; the right code returns ten codes.
        assertThat(at59.confirmEnrolment(user, secret, "287083")).isEmpty();
        assertThat(at59.confirmEnrolment(user, secret, "287082")).hasValueSatisfying(codes -> assertThat(codes).hasSize(10));
        // the confirming code cannot be used again to log in
        assertThat(at59.verify(user, "287082")).isFalse();

        MfaService later = service(settings, repository, Instant.ofEpochSecond(1111111109));
        // The code from 59 s lies far more than one step before 1111111109 s.
        assertThat(later.verify(user, "287082")).as("stale code").isFalse();
        assertThat(later.verify(user, "081805")).as("wrong code").isFalse();
        // The space inside the code is ignored; sending the same code a second time counts as a
        // replay.
        assertThat(later.verify(user, "081 804")).isTrue();
        assertThat(later.verify(user, "081804")).as("replayed code").isFalse();
        // one step of clock drift either way is allowed, two are not
        Instant t = Instant.ofEpochSecond(1111111109);
        // 1111111109 s falls in step 37037036; adding 30 s gives step 37037037, one step ahead,
        // while adding 61 s gives 1111111170 s, step 37037039, two steps ahead.
        assertThat(Totp.matchingStep(RFC_SECRET, "081804", t.plusSeconds(30))).isPresent();
        assertThat(Totp.matchingStep(RFC_SECRET, "081804", t.plusSeconds(61))).isEmpty();
    }

    @Test
    void secretSurvivesTheCipherRoundTripAndBlankKeysAreRefused() {
        MfaSecretCipher cipher = new MfaSecretCipher("key-one");
        String encrypted = cipher.encrypt(RFC_SECRET);
        assertThat(cipher.decrypt(encrypted)).isEqualTo(RFC_SECRET);
        // A second cipher built from the same key decrypts the value, so the key alone is enough
        // to read it back.
        assertThat(new MfaSecretCipher("key-one").decrypt(encrypted)).isEqualTo(RFC_SECRET);
        assertThat(cipher.encrypt(RFC_SECRET)).as("fresh IV per value").isNotEqualTo(encrypted);
        // A wrong key fails with IllegalStateException instead of giving wrong bytes.
        assertThatThrownBy(() -> new MfaSecretCipher("key-two").decrypt(encrypted)).isInstanceOf(IllegalStateException.class);
        for (String blank : new String[] {null, "", "  "}) {
            // Null, empty and whitespace-only keys each fail when the cipher is built.
            assertThatThrownBy(() -> new MfaSecretCipher(blank)).isInstanceOf(IllegalArgumentException.class);
        }
        // MFA switched on without a key fails when the service is built
        assertThatThrownBy(() -> service(new MfaSettings(true, MfaRequirement.NONE, "", "Test"),
                mock(UserMfaRepository.class), Instant.EPOCH)).isInstanceOf(IllegalArgumentException.class);
    }

    private static MfaService service(MfaSettings settings, UserMfaRepository repository, Instant now) {
        // Only the settings, the repository and the clock matter in these tests; the other
        // collaborators are bare mocks.
        return new MfaService(settings, repository, mock(MfaTrustedRememberMeRepository.class), mock(UserService.class),
                mock(PersistentTokenRepository.class), mock(SecurityAlerts.class),
                mock(MfaReminderDismissalRepository.class), Clock.fixed(now, ZoneOffset.UTC));
    }
}
