package be.tallenex.vaadincommon.core.environment;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.mail.MailPreparationException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessagePreparator;

/**
 * Wraps a real {@link JavaMailSender} and redirects every outgoing message to a single intercept
 * address instead of its real recipients.
 *
 * <p>Intercepted mail is {@linkplain #send delivered to the delegate}; the only change is that the
 * real recipients are removed and the intercept address is used instead. The original recipients are
 * preserved in the subject line and, for MIME messages, in an {@code X-Original-To} header so reviewers
 * can still see who would have received the mail.
 *
 * <p>Only {@link #send} is intercepted. {@link #createMimeMessage()} and {@link #createMimeMessage(InputStream)}
 * delegate directly; messages built there are redirected once they are passed back through {@code send}.
 */
public class InterceptingJavaMailSender implements JavaMailSender {

    public static final String ORIGINAL_TO_HEADER = "X-Original-To";

    private final JavaMailSender delegate;
    private final String interceptAddress;

    public InterceptingJavaMailSender(JavaMailSender delegate, String interceptAddress) {
        this.delegate = delegate;
        this.interceptAddress = interceptAddress;
    }

    @Override
    public MimeMessage createMimeMessage() {
        return delegate.createMimeMessage();
    }

    @Override
    public MimeMessage createMimeMessage(InputStream contentStream) {
        return delegate.createMimeMessage(contentStream);
    }

    @Override
    public void send(MimeMessage mimeMessage) {
        delegate.send(intercept(mimeMessage));
    }

    /**
     * Messages are sent one by one; the first failure stops the rest.
     */
    public void send(MimeMessage... mimeMessages) {
        for (MimeMessage mimeMessage : mimeMessages) {
            send(mimeMessage);
        }
    }

    public void send(MimeMessagePreparator mimeMessagePreparator) {
        // Any failure, including one raised by the delegate's send, surfaces as
        // MailPreparationException.
        try {
            MimeMessage mimeMessage = createMimeMessage();
            mimeMessagePreparator.prepare(mimeMessage);
            send(mimeMessage);
        } catch (Exception e) {
            throw new MailPreparationException(e);
        }
    }

    public void send(MimeMessagePreparator... mimeMessagePreparators) {
        for (MimeMessagePreparator mimeMessagePreparator : mimeMessagePreparators) {
            send(mimeMessagePreparator);
        }
    }

    @Override
    public void send(SimpleMailMessage simpleMessage) {
        delegate.send(intercept(simpleMessage));
    }

    public void send(SimpleMailMessage... simpleMessages) {
        for (SimpleMailMessage simpleMessage : simpleMessages) {
            send(simpleMessage);
        }
    }

    /**
     * Mutates the caller's message in place, so sending the same instance twice nests the prefix
     * and records the intercept address as the original.
     */
    private MimeMessage intercept(MimeMessage mimeMessage) {
        try {
            // Recipients must be read before the setRecipients calls below overwrite them; with no
            // recipients this is null and the list becomes "".
            Address[] originalRecipients = mimeMessage.getAllRecipients();
            String originalTo =
                    originalRecipients == null
                            ? ""
                            : Arrays.stream(originalRecipients)
                                    .map(Address::toString)
                                    .collect(Collectors.joining(", "));

            // Only the intercept address remains in To, and Cc and Bcc are cleared. For example,
            // recipients a@x and b@y with subject "Hi" give "[TO: a@x, b@y] Hi".
            mimeMessage.setRecipients(Message.RecipientType.TO, interceptAddress);
            mimeMessage.setRecipients(Message.RecipientType.CC, (Address[]) null);
            mimeMessage.setRecipients(Message.RecipientType.BCC, (Address[]) null);

            String originalSubject = mimeMessage.getSubject() == null ? "" : mimeMessage.getSubject();
            // The UTF-8 charset keeps non-ASCII subjects and addresses encoded correctly.
            mimeMessage.setSubject("[TO: " + originalTo + "] " + originalSubject, "UTF-8");
            mimeMessage.setHeader(ORIGINAL_TO_HEADER, originalTo);
            return mimeMessage;
        } catch (MessagingException e) {
            throw new MailPreparationException("Failed to redirect mail to intercept address", e);
        }
    }

    /**
     * Recipients are collected in To, Cc, Bcc order. A simple message has no headers, so the
     * original recipients survive only in the subject.
     */
    private SimpleMailMessage intercept(SimpleMailMessage simpleMessage) {
        List<String> originalRecipients = new ArrayList<>();
        if (simpleMessage.getTo() != null) {
            originalRecipients.addAll(Arrays.asList(simpleMessage.getTo()));
        }
        if (simpleMessage.getCc() != null) {
            originalRecipients.addAll(Arrays.asList(simpleMessage.getCc()));
        }
        if (simpleMessage.getBcc() != null) {
            originalRecipients.addAll(Arrays.asList(simpleMessage.getBcc()));
        }

        simpleMessage.setTo(interceptAddress);
        simpleMessage.setCc((String[]) null);
        simpleMessage.setBcc((String[]) null);

        String originalSubject = simpleMessage.getSubject() == null ? "" : simpleMessage.getSubject();
        simpleMessage.setSubject("[TO: " + String.join(", ", originalRecipients) + "] " + originalSubject);
        return simpleMessage;
    }
}
