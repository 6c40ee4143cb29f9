/*
 * Rewrites or swallows outgoing e-mail for a JavaMailSender proxy: calls to methods named send are
 * caught here, and every other method passes straight through. In DISCARD mode each argument is
 * prepared and logged, and the target is never invoked. In REDIRECT mode each argument is
 * rewritten in place before the call proceeds: MimeMessage and SimpleMailMessage recipients are
 * replaced by the intercept address, and the subject is prefixed with the original recipients. A
 * MimeMessagePreparator is wrapped so the rewrite runs after its own preparation. The mode and
 * address are fixed at construction.
 */
package be.tallenex.vaadincommon.core.environment;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessagePreparator;

/**
 * Intercepts every call to {@link JavaMailSender#send}. Depending on the configured {@link MailInterceptMode} the e-mail is:
 * <ul>
 *     <li><strong>redirected</strong> — To/CC/BCC are replaced with the configured intercept address, the original
 *         recipients are put in the subject and added as an {@code X-Original-To} header</li>
 *     <li><strong>discarded</strong> — the message is prepared and its recipients and subject are logged, but it is never
 *         delivered</li>
 * </ul>
 */
public class MailInterceptAdvice implements MethodInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(MailInterceptAdvice.class);
    /**
     * Set only on redirected MimeMessages; a redirected SimpleMailMessage keeps its original
     * recipients solely in the subject prefix.
     */
    public static final String ORIGINAL_TO_HEADER = "X-Original-To";

    private final MailInterceptMode mode;
    private final String interceptAddress;

    public MailInterceptAdvice(MailInterceptMode mode, String interceptAddress) {
        this.mode = mode;
        this.interceptAddress = interceptAddress;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // The name check covers every send overload (single message, varargs array, preparator),
        // while methods such as createMimeMessage are left untouched.
        if (!"send".equals(invocation.getMethod().getName())) {
            return invocation.proceed();
        }

        Object[] arguments = invocation.getArguments();
        if (mode == MailInterceptMode.DISCARD) {
            // getThis is the unproxied target, so creating MimeMessages for preparators here does
            // not re-enter this advice.
            JavaMailSender sender = (JavaMailSender) invocation.getThis();
            for (Object argument : arguments) {
                discard(argument, sender);
            }
            // The target is never invoked, and since send returns void, callers see a normal
            // return.
            return null;
        }

        for (int i = 0; i < arguments.length; i++) {
            // Replaced entries are written into the array returned by getArguments, which proceed
            // then hands to the target.
            arguments[i] = intercept(arguments[i]);
        }
        return invocation.proceed();
    }

    /** Logs the e-mail's recipients and subject instead of sending it. MimeMessagePreparators are materialised first so
     *  their content ends up in the log too. */
    private void discard(Object argument, JavaMailSender sender) {
        // The varargs overloads deliver all messages as one Object[] argument, so each element is
        // discarded on its own.
        if (argument instanceof Object[] arguments) {
            for (Object nested : arguments) {
                discard(nested, sender);
            }
            return;
        }

        try {
            if (argument instanceof MimeMessagePreparator preparator) {
                MimeMessage message = sender.createMimeMessage();
                // Runs the caller's preparation against a fresh message so recipients and subject
                // exist to be logged.
                preparator.prepare(message);
                argument = message;
            }
            if (argument instanceof MimeMessage message) {
                // Finalises the message (e.g. Message-ID) so the logged headers resemble the real thing.
                message.saveChanges();
            }
        } catch (Exception e) {
            // prepare and saveChanges can throw checked exceptions, which are rethrown as Spring's
            // unchecked mail exception.
            throw new MailPreparationException("Failed to prepare e-mail before discarding it", e);
        }

        logger.info("Discarded outgoing e-mail outside production: {}", describe(argument));
    }

    static String describe(Object message) {
        try {
            if (message instanceof MimeMessage mimeMessage) {
                // Example: To a@x and Cc b@x with subject Hi gives "to=a@x, b@x subject=Hi".
                return "to=" + originalRecipients(mimeMessage) + " subject="
                        + (mimeMessage.getSubject() == null ? "" : mimeMessage.getSubject());
            }
            if (message instanceof SimpleMailMessage simpleMailMessage) {
                return "to=" + String.join(", ", originalRecipients(simpleMailMessage)) + " subject="
                        + (simpleMailMessage.getSubject() == null ? "" : simpleMailMessage.getSubject());
            }
        } catch (MessagingException e) {
            return "(unreadable message)";
        }
        // Any other type is logged through its toString; a null argument gives "null".
        return String.valueOf(message);
    }

    private static String originalRecipients(MimeMessage mimeMessage) throws MessagingException {
        Address[] allRecipients = mimeMessage.getAllRecipients();
        // getAllRecipients returns null when the message has no recipient headers, which yields an
        // empty list here.
        return allRecipients == null ? "" : Arrays.stream(allRecipients)
                .map(Address::toString)
                .collect(Collectors.joining(", "));
    }

    private Object intercept(Object argument) {
        if (argument instanceof MimeMessage mimeMessage) {
            return intercept(mimeMessage);
        }
        if (argument instanceof SimpleMailMessage simpleMailMessage) {
            return intercept(simpleMailMessage);
        }
        if (argument instanceof MimeMessagePreparator preparator) {
            // The actual MimeMessage is only available inside the callback, hence the second preparator.
            return (MimeMessagePreparator) mimeMessage -> {
                preparator.prepare(mimeMessage);
                // The return value is ignored because the MimeMessage overload mutates its
                // argument in place.
                intercept(mimeMessage);
            };
        }
        if (argument instanceof Object[] arguments) {
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = intercept(arguments[i]);
            }
            return arguments;
        }
        return argument;
    }

    private MimeMessage intercept(MimeMessage mimeMessage) {
        try {
            // Captured before the recipient headers are overwritten below, otherwise only the
            // intercept address would survive.
            String originalRecipients = originalRecipients(mimeMessage);
            mimeMessage.setRecipients(Message.RecipientType.TO, interceptAddress);
            // Passing null removes the CC and BCC headers, so no copy reaches the original
            // recipients.
            mimeMessage.setRecipients(Message.RecipientType.CC, (Address[]) null);
            mimeMessage.setRecipients(Message.RecipientType.BCC, (Address[]) null);
            String subject = mimeMessage.getSubject() == null ? "" : mimeMessage.getSubject();
            // Example: recipients a@x, b@x and subject Hi become "[TO: a@x, b@x] Hi", encoded as
            // UTF-8.
            mimeMessage.setSubject("[TO: " + originalRecipients + "] " + subject, "UTF-8");
            mimeMessage.setHeader(ORIGINAL_TO_HEADER, originalRecipients);
            return mimeMessage;
        } catch (MessagingException e) {
            throw new MailPreparationException("Failed to redirect mail to intercept address", e);
        }
    }

    /**
     * Concatenates To, Cc and Bcc in that order, skipping any that are null.
     */
    private static List<String> originalRecipients(SimpleMailMessage simpleMailMessage) {
        List<String> recipients = new ArrayList<>();
        if (simpleMailMessage.getTo() != null) {
            recipients.addAll(Arrays.asList(simpleMailMessage.getTo()));
        }
        if (simpleMailMessage.getCc() != null) {
            recipients.addAll(Arrays.asList(simpleMailMessage.getCc()));
        }
        if (simpleMailMessage.getBcc() != null) {
            recipients.addAll(Arrays.asList(simpleMailMessage.getBcc()));
        }
        return recipients;
    }

    private SimpleMailMessage intercept(SimpleMailMessage simpleMailMessage) {
        List<String> originalRecipients = originalRecipients(simpleMailMessage);
        simpleMailMessage.setTo(interceptAddress);
        simpleMailMessage.setCc((String[]) null);
        simpleMailMessage.setBcc((String[]) null);
        String subject = simpleMailMessage.getSubject() == null ? "" : simpleMailMessage.getSubject();
        // Same prefix format as the MimeMessage path; with no original recipients it reads "[TO: ]
        // " followed by the subject.
        simpleMailMessage.setSubject("[TO: " + String.join(", ", originalRecipients) + "] " + subject);
        return simpleMailMessage;
    }
}
