package be.tallenex.vaadincommon.app.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.app.AppTestBase;
import be.tallenex.vaadincommon.core.email.EmailService;
import be.tallenex.vaadincommon.core.exceptions.ErrorMailSummaryJob;
import be.tallenex.vaadincommon.core.exceptions.ErrorMailThrottle;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Constructor;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Error-mail summary: when it runs, the job mails the admin a summary of the errors whose
 * mails the throttle held back once their window has passed, and mails nothing when there are none.
 * The throttle runs on a clock the test moves (through its package-private clock constructor); the
 * mail goes through the program's EmailService to the local SMTP server.
 */
class ErrorMailSummaryJobTest extends AppTestBase {

    @Autowired
    EmailService emailService;

    @Test
    void suppressedErrorsAreMailedAsOneSummaryAfterTheirWindow() throws Exception {
        MovableClock clock = new MovableClock();
        Constructor<ErrorMailThrottle> withClock = ErrorMailThrottle.class.getDeclaredConstructor(Clock.class);
        withClock.setAccessible(true);
        ErrorMailThrottle throttle = withClock.newInstance(clock);
        ErrorMailSummaryJob job = new ErrorMailSummaryJob(throttle, emailService);
        IllegalStateException error = new IllegalStateException("summary test");

        assertThat(throttle.tryAcquire(error)).isPresent();
        assertThat(throttle.tryAcquire(error)).isEmpty();
        assertThat(throttle.tryAcquire(error)).isEmpty();

        job.sendPendingSummary();
        clock.now = clock.now.plus(Duration.ofMinutes(11));
        job.sendPendingSummary();
        job.sendPendingSummary();

        assertThat(greenMail.waitForIncomingEmail(10_000, 1)).isTrue();
        Thread.sleep(1_000);
        MimeMessage[] summaries = Arrays.stream(greenMail.getReceivedMessages())
                .filter(mail -> subject(mail).contains("Exception Summary")).toArray(MimeMessage[]::new);
        assertThat(summaries).hasSize(1);
        assertThat(subject(summaries[0])).contains("(2x repeated)");
    }

    private static String subject(MimeMessage mail) {
        try {
            return mail.getSubject();
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class MovableClock extends Clock {

        Instant now = Instant.now();

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }
}
