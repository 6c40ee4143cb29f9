/*
 * Checks the program's mail path end to end against the GreenMail server from AppTestBase:
 * template and plain mails are redirected to the intercept address with the original recipient in
 * the subject, error mails reach the administrator, and MailInterceptorBeanPostProcessor picks its
 * behaviour from the environment. The first two tests go through the EmailService bean and then
 * poll GreenMail with mailsFor. The last test builds its own senders from a MockEnvironment, so it
 * can try production, discard and redirect settings without changing the shared Spring context.
 */
package be.tallenex.vaadincommon.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import be.tallenex.vaadincommon.core.email.EmailService;
import be.tallenex.vaadincommon.core.email.ErrorRepetition;
import be.tallenex.vaadincommon.core.email.SuppressedError;
import be.tallenex.vaadincommon.core.environment.InterceptingJavaMailSender;
import be.tallenex.vaadincommon.core.environment.MailInterceptorBeanPostProcessor;

import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mock.env.MockEnvironment;

/**
 * Every mail goes through EmailServiceImpl and its Thymeleaf templates; outside
 * production the interceptor redirects it to the intercept address, or discards it.
 */
class MailTest extends AppTestBase {

    /**
     * The program's mail service, whose sends pass through the intercepting sender because the
     * test profile is not production.
     */
    @Autowired
    EmailService emailService;
    /**
     * Every redirected mail must arrive at exactly this address.
     */
    @Value("${application.mail.intercept-address}")
    String interceptAddress;
    /**
     * The port the program's mail sender uses; the senders built in sender() reuse it, so their
     * mails land in the same GreenMail server.
     */
    @Value("${spring.mail.port}")
    int smtpPort;

    /**
     * The first eight characters of a random UUID, so each test's addresses and markers differ
     * from those of other tests that share the GreenMail inbox.
     */
    private static String unique() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** The mails, redirected, whose subject names the given original recipient. */
    private List<MimeMessage> mailsFor(String originalTo, int expected) throws Exception {
        // Polls for up to ten seconds, because sending may finish after the call returns.
        long deadline = System.currentTimeMillis() + 10_000;
        List<MimeMessage> found;
        do {
            // The filter matches by prefix, so "admin@" takes every mail whose original recipient
            // starts with it.
            found = Arrays.stream(greenMail.getReceivedMessages())
                    .filter(m -> subject(m).startsWith("[TO: " + originalTo))
                    .toList();
        } while (found.size() < expected && System.currentTimeMillis() < deadline && sleep());
        return found;
    }

    /**
     * Pauses 100 ms and always returns true, so it can sit inside the loop condition without
     * ending the loop.
     */
    private static boolean sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /**
     * Reads the header in which the interceptor keeps the original recipient; an absent header or
     * a read failure gives "", so stream filters never see null.
     */
    private static String originalTo(MimeMessage message) {
        try {
            String[] values = message.getHeader(InterceptingJavaMailSender.ORIGINAL_TO_HEADER);
            return values == null ? "" : values[0];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Gives "" on failure, so the filter in mailsFor can call it inside a lambda without handling
     * the checked exception.
     */
    private static String subject(MimeMessage message) {
        try {
            return message.getSubject();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void everyTemplateMailIsRenderedAndRedirectedToTheInterceptAddress() throws Exception {
        // One unique recipient for all six sends lets mailsFor find exactly this test's mails by
        // subject prefix.
        String to = "someone-" + unique() + "@example.com";
        emailService.sendRegistrationEmail(to, "App", "http://app");
        emailService.sendResetPasswordEmail(to, "someone", "http://app/setpassword/reset-token", "App", "http://app");
        emailService.sendActivationEmail(to, "http://app/activate/activation-token", "App", "http://app");
        emailService.sendAlreadyRegisteredEmail(to, "http://app/forgotpassword/already", "App", "http://app");
        emailService.sendLoginBlockedEmail(to, "http://app/forgotpassword/blocked", "App", "http://app");
        emailService.sendSimpleMessage(to, "Plain", "plain text");

        // Waits for all six sends: five templates and one plain message.
        List<MimeMessage> mails = mailsFor(to, 6);
        assertThat(mails).hasSize(6).allSatisfy(mail -> {
            // Each mail has the intercept address as its only recipient, so no mail reaches the
            // original address.
            assertThat(mail.getAllRecipients()).extracting(Object::toString).containsExactly(interceptAddress);
            assertThat(mail.getSubject()).startsWith("[TO: " + to + "] ");
        });
        // Only five of the six mails are expected to carry the original-recipient header with this
        // address.
        assertThat(mails.stream().filter(mail -> originalTo(mail).equals(to))).hasSize(5);
        // Joining all bodies lets one assertion check that each template rendered its own link or
        // text.
        String bodies = String.join("\n", mails.stream().map(GreenMailUtil::getBody).toList());
        assertThat(bodies).contains("reset-token", "activation-token", "forgotpassword/already",
                "forgotpassword/blocked", "plain text");
    }

    @Test
    void errorAndSummaryMailsGoToTheAdministrator() throws Exception {
        // The marker separates this test's mails from other administrator mails in the shared
        // inbox.
        String marker = "failure-" + unique();
        // A repetition count of 3 is expected to show in the subject as "(3x repeated)".
        emailService.sendErrorEmail(new IllegalStateException(marker), "someone", "what I did",
                new ErrorRepetition(3, Instant.now()));
        // A count of 4 on the single suppressed error is expected to show as "Exception Summary
        // (4x repeated)".
        emailService.sendErrorSummaryEmail(List.of(new SuppressedError("java.lang.IllegalStateException",
                "Somewhere.java:1", "summary-" + marker, new ErrorRepetition(4, null))));

        // Waits for at least two administrator mails, then keeps only those whose body holds this
        // test's marker.
        List<MimeMessage> mails = mailsFor("admin@", 2).stream()
                .filter(m -> GreenMailUtil.getBody(m).contains(marker)).toList();
        assertThat(mails).hasSize(2);
        assertThat(mails).anySatisfy(m -> assertThat(m.getSubject()).contains("(3x repeated)"))
                .anySatisfy(m -> assertThat(m.getSubject()).contains("Exception Summary (4x repeated)"));
    }

    /**
     * Runs a plain sender through the post-processor with the given environment and returns
     * whatever it gives back, which is either the wrapping sender or the sender itself.
     */
    private JavaMailSender sender(MockEnvironment environment) {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost("localhost");
        sender.setPort(smtpPort);
        // Calling the post-processor directly applies the same decision it makes for the program's
        // bean, without starting a new context.
        return (JavaMailSender) new MailInterceptorBeanPostProcessor(environment).postProcessAfterInitialization(sender, "mailSender");
    }

    @Test
    void productionSendsToTheRealRecipientDiscardModeSendsNothingAndRedirectNeedsAnAddress() throws Exception {
        String discarded = "discarded-" + unique() + "@example.com";
        String delivered = "delivered-" + unique() + "@example.com";
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom("noreply@localhost");
        message.setSubject("s");
        message.setText("t");

        // Sent first in discard mode, so its absence from the inbox later shows that the
        // discarding sender delivered nothing.
        message.setTo(discarded);
        sender(new MockEnvironment().withProperty("application.environment", "TESTING")
                .withProperty("application.mail.intercept-mode", "DISCARD")).send(message);
        JavaMailSender production = sender(new MockEnvironment().withProperty("application.environment", "PRODUCTION"));
        // In production the post-processor returns the original sender unwrapped, so mails go to
        // their real recipient.
        assertThat(production).isInstanceOf(JavaMailSenderImpl.class);
        message.setTo(delivered);
        production.send(message);

        // Waits until at least one mail has arrived.
        assertThat(greenMail.waitForIncomingEmail(10_000, 1)).isTrue();
        assertThat(Arrays.stream(greenMail.getReceivedMessages()).map(m -> {
            try {
                return m.getAllRecipients()[0].toString();
            } catch (Exception e) {
                return "";
            }
        })).contains(delivered).doesNotContain(discarded);

        // The MockEnvironment sets no intercept address, so a redirecting environment has nowhere
        // to send mail and processing fails at once.
        assertThatThrownBy(() -> sender(new MockEnvironment().withProperty("application.environment", "LOCAL")))
                .isInstanceOf(IllegalStateException.class);
    }
}
