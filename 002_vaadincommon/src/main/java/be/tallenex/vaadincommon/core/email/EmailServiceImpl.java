package be.tallenex.vaadincommon.core.email;

import be.tallenex.vaadincommon.core.ApplicationContext;
import be.tallenex.vaadincommon.core.CommonApplicationProperties;
import be.tallenex.vaadincommon.core.ui.styling.ApplicationStylingConfig;

import jakarta.mail.internet.MimeMessage;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * Every public send method runs on the "asyncExecutor" pool, so callers return before any mail is
 * sent and never see a send failure. The HTML and error mails catch and log their own exceptions.
 * Plain messages do not, so their failures go to the executor's uncaught-exception handling.
 */
@Service
public class EmailServiceImpl implements EmailService {

    private static final Logger logger = LoggerFactory.getLogger(EmailServiceImpl.class);

    /**
     * An Instant has no zone, so withZone is required; without it, formatting fails. The "z"
     * pattern prints the JVM default zone name.
     */
    private static final DateTimeFormatter REPETITION_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z").withZone(ZoneId.systemDefault());

    /**
     * Built once per service instance rather than injected, so these templates are resolved
     * independently of any other Thymeleaf setup.
     */
    private final TemplateEngine emailTemplateEngine = buildEmailTemplateEngine();

    @Autowired
    private CommonApplicationProperties applicationProperties;

    @Autowired
    private JavaMailSender emailSender;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ApplicationStylingConfig applicationStylingConfig;

    /**
     * A template name such as "registration" resolves to the classpath resource
     * templates/email/registration.html.
     */
    private static TemplateEngine buildEmailTemplateEngine() {
        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
        resolver.setPrefix("templates/email/");
        resolver.setSuffix(".html");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding("UTF-8");
        // Parsed templates are cached, so an edited template takes effect only after a restart.
        resolver.setCacheable(true);
        // Spring's engine evaluates the templates' expressions with SpEL; the plain engine needs OGNL.
        TemplateEngine engine = new SpringTemplateEngine();
        engine.setTemplateResolver(resolver);
        return engine;
    }

    @Async("asyncExecutor")
    @Override
    public void sendSimpleMessage(String to, String subject, String text) {
        sendMessage(to, subject, text);
    }

    @Async("asyncExecutor")
    @Override
    public void sendAdminMessage(String subject, String text) {
        sendMessage(applicationProperties.getAdminEmail(), subject, text);
    }

    private void sendMessage(String to, String subject, String text) {
        // With a blank recipient, for example when no admin address is configured, the mail is
        // skipped with a warning instead of failing in the sender.
        if (StringUtils.isBlank(to)) {
            logger.warn("Skipping email '{}': no recipient address", subject);
            return;
        }
        // Every plain mail, including the interface's default account mails, ends with the
        // application title and URL as a footer.
        text = text + "\n\n" + applicationContext.getTitle() + "\n" + applicationProperties.getApplicationUrl();

        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(applicationProperties.getEmailSenderAddress());
        message.setTo(to);
        message.setSubject(subject);
        message.setText(text);

        // Not caught here, so a send failure propagates out of the async method.
        emailSender.send(message);
    }

    @Async("asyncExecutor")
    @Override
    public void sendRegistrationEmail(String to, String appTitle, String appUrl) {
        try {
            Context ctx = new Context();
            ctx.setVariable("appTitle", appTitle);
            ctx.setVariable("appUrl", appUrl);
            ctx.setVariable("primaryColor", applicationStylingConfig.getPrimaryColor());
            String html = emailTemplateEngine.process("registration", ctx);
            // The subject is built from the appTitle argument, not from applicationContext.
            sendHtmlMimeMessage(to, appTitle + " — Registratie bevestiging", html);
        } catch (Exception e) {
            // Only the exception message is logged here; the other template mails also log the
            // stack trace.
            logger.error("Failed to send registration email to {}: {}", to, e.getMessage());
        }
    }

    @Async("asyncExecutor")
    @Override
    public void sendResetPasswordEmail(String to, String username, String resetLink, String appTitle, String appUrl) {
        logger.info("Sending reset-password email to '{}' for username '{}'", to, username);
        try {
            Context ctx = new Context();
            ctx.setVariable("appTitle", appTitle);
            ctx.setVariable("appUrl", appUrl);
            ctx.setVariable("username", username);
            ctx.setVariable("resetLink", resetLink);
            ctx.setVariable("primaryColor", applicationStylingConfig.getPrimaryColor());
            String html = emailTemplateEngine.process("reset-password", ctx);
            sendHtmlMimeMessage(to, appTitle + " — Wachtwoord instellen", html);
            logger.info("Reset-password email successfully sent to '{}' for username '{}'", to, username);
        } catch (Exception e) {
            logger.error("Failed to send reset-password email to '{}' for username '{}': {}", to, username, e.getMessage(), e);
        }
    }

    @Async("asyncExecutor")
    @Override
    public void sendActivationEmail(String to, String activationLink, String appTitle, String appUrl) {
        logger.info("Sending activation email to '{}'", to);
        try {
            Context ctx = new Context();
            ctx.setVariable("appTitle", appTitle);
            ctx.setVariable("appUrl", appUrl);
            ctx.setVariable("activationLink", activationLink);
            ctx.setVariable("primaryColor", applicationStylingConfig.getPrimaryColor());
            String html = emailTemplateEngine.process("activation", ctx);
            sendHtmlMimeMessage(to, appTitle + " — Account activeren", html);
        } catch (Exception e) {
            logger.error("Failed to send activation email to '{}': {}", to, e.getMessage(), e);
        }
    }

    @Async("asyncExecutor")
    @Override
    public void sendAlreadyRegisteredEmail(String to, String forgotPasswordLink, String appTitle, String appUrl) {
        logger.info("Sending already-registered email to '{}'", to);
        try {
            Context ctx = new Context();
            ctx.setVariable("appTitle", appTitle);
            ctx.setVariable("appUrl", appUrl);
            ctx.setVariable("forgotPasswordLink", forgotPasswordLink);
            ctx.setVariable("primaryColor", applicationStylingConfig.getPrimaryColor());
            String html = emailTemplateEngine.process("already-registered", ctx);
            sendHtmlMimeMessage(to, appTitle + " — U heeft al een account", html);
        } catch (Exception e) {
            logger.error("Failed to send already-registered email to '{}': {}", to, e.getMessage(), e);
        }
    }

    @Async("asyncExecutor")
    @Override
    public void sendLoginBlockedEmail(String to, String forgotPasswordLink, String appTitle, String appUrl) {
        logger.info("Sending login-blocked email to '{}'", to);
        try {
            Context ctx = new Context();
            ctx.setVariable("appTitle", appTitle);
            ctx.setVariable("appUrl", appUrl);
            ctx.setVariable("forgotPasswordLink", forgotPasswordLink);
            ctx.setVariable("primaryColor", applicationStylingConfig.getPrimaryColor());
            String html = emailTemplateEngine.process("login-blocked", ctx);
            sendHtmlMimeMessage(to, appTitle + " — Te veel mislukte aanmeldpogingen", html);
        } catch (Exception e) {
            logger.error("Failed to send login-blocked email to '{}': {}", to, e.getMessage(), e);
        }
    }

    /**
     * Passing true makes the message multipart. UTF-8 encodes the non-ASCII subjects, such as the
     * dash, and the template text. Any failure is thrown to the caller, which catches it.
     */
    private void sendHtmlMimeMessage(String to, String subject, String html) throws Exception {
        logger.debug("Sending HTML email to '{}' with subject '{}'", to, subject);
        MimeMessage mimeMessage = emailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
        helper.setFrom(applicationProperties.getEmailSenderAddress());
        helper.setTo(to);
        helper.setSubject(subject);
        // The flag true marks the text as HTML rather than plain text.
        helper.setText(html, true);
        emailSender.send(mimeMessage);
        logger.debug("Email handed off to mail server for '{}'", to);
    }

    @Async("asyncExecutor")
    @Override
    public void sendErrorEmail(Throwable exception, String userName, String briefDescription) {
        // NONE adds no repetition text and no subject suffix.
        sendErrorEmailNow(exception, userName, briefDescription, ErrorRepetition.NONE);
    }

    @Async("asyncExecutor")
    @Override
    public void sendErrorEmail(Throwable exception) {
        sendErrorEmailNow(exception, null, null, ErrorRepetition.NONE);
    }

    @Async("asyncExecutor")
    @Override
    public void sendErrorEmail(Throwable exception, ErrorRepetition repetition) {
        sendErrorEmailNow(exception, null, null, repetition);
    }

    @Async("asyncExecutor")
    @Override
    public void sendErrorEmail(Throwable exception, String userName, String briefDescription, ErrorRepetition repetition) {
        sendErrorEmailNow(exception, userName, briefDescription, repetition);
    }

    /**
     * All overloads end up here. Failures are caught and logged by message only, with no retry. No
     * charset is passed to the helper, unlike in sendHtmlMimeMessage.
     */
    private void sendErrorEmailNow(Throwable exception, String userName, String briefDescription,
                                   ErrorRepetition repetition) {
        try {
            MimeMessage mimeMessage = emailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true);
            helper.setFrom(applicationProperties.getEmailSenderAddress());
            helper.setTo(applicationProperties.getAdminEmail());
            String subject = applicationContext.getTitle() + " Exception Alert";
            if (repetition.repeated()) {
                // For example, with timesSinceLastMail 3 the suffix is " (3x repeated)".
                subject = subject + " (" + repetition.timesSinceLastMail() + "x repeated)";
            }
            helper.setSubject(subject);
            String body = "<h2>An exception occurred in " + applicationContext.getTitle() + " on " + applicationProperties.getApplicationUrl() + ":</h2>";
            if (repetition.repeated()) {
                body += "<h3>Repetition</h3>" +
                        "<p><strong>" + describeRepetition(repetition) + "</strong></p>";
            }
            // The section is skipped for null. An empty user name still produces the section.
            if (userName != null) {
                body += "<h3>User details</h3>" +
                        "<pre>Username: " + HtmlUtils.htmlEscape(userName) + "</pre>";
            }
            // The section is skipped for null. An empty string prints the placeholder text.
            if (briefDescription != null) {
                body += "<h3>Brief description</h3>" +
                        "<pre>" + HtmlUtils.htmlEscape(StringUtils.defaultIfEmpty(briefDescription, "No brief description provided.")) + "</pre>";
            }
            // The exception text is escaped so that characters such as < and & in messages cannot
            // alter the HTML.
            body += "<h3>Exception details</h3>" +
                    "<pre>" + HtmlUtils.htmlEscape(buildEmailBody(exception)) + "</pre>";
            helper.setText("<html><body>" + body + "</body></html>", true);

            emailSender.send(mimeMessage);
            logger.info("Error email sent to " + applicationProperties.getAdminEmail());
        } catch (Exception e) {
            logger.error("Error to send error email: " + e.getMessage());
        }
    }

    @Async("asyncExecutor")
    @Override
    public void sendErrorSummaryEmail(List<SuppressedError> suppressed) {
        try {
            // Sums the counts across errors; for example, counts 3 and 2 give "(5x repeated)". An
            // empty list still sends a mail with total 0 and only the heading.
            int total = suppressed.stream().mapToInt(error -> error.repetition().timesSinceLastMail()).sum();
            MimeMessage mimeMessage = emailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true);
            helper.setFrom(applicationProperties.getEmailSenderAddress());
            helper.setTo(applicationProperties.getAdminEmail());
            helper.setSubject(applicationContext.getTitle() + " Exception Summary (" + total + "x repeated)");
            StringBuilder body = new StringBuilder("<h2>Errors in " + applicationContext.getTitle() + " on " +
                    applicationProperties.getApplicationUrl() + " that were not mailed:</h2>");
            for (SuppressedError error : suppressed) {
                body.append("<h3>").append(HtmlUtils.htmlEscape(error.errorType())).append("</h3>")
                        .append("<p><strong>").append(describeRepetition(error.repetition())).append("</strong></p>")
                        .append("<pre>Thrown at: ").append(HtmlUtils.htmlEscape(error.origin()))
                        .append("\nLast message: ").append(HtmlUtils.htmlEscape(String.valueOf(error.lastMessage())))
                        .append("</pre>");
            }
            helper.setText("<html><body>" + body + "</body></html>", true);
            emailSender.send(mimeMessage);
            logger.info("Error summary email sent to " + applicationProperties.getAdminEmail());
        } catch (Exception e) {
            logger.error("Error to send error summary email: " + e.getMessage());
        }
    }

    /**
     * A null lastMailAt means the hourly limit stopped the mail. Otherwise the time of the
     * previous mail is cited. For example, a count of 4 gives "4 more times".
     */
    private static String describeRepetition(ErrorRepetition repetition) {
        String times = repetition.timesSinceLastMail() + " more times";
        return repetition.lastMailAt() == null
                ? "This error occurred " + times + " without a mail: the hourly limit on error mails was reached."
                : "This error occurred " + times + " since the previous mail about it ("
                + REPETITION_TIME_FORMAT.format(repetition.lastMailAt()) + "). Those were not mailed.";
    }

    /**
     * Only this throwable's own frames are listed; getCause() is not followed.
     */
    private String buildEmailBody(Throwable exception) {
        StringBuilder body = new StringBuilder("An exception occurred:\n\n");
        // A null message is appended as the text "null".
        body.append(exception.getMessage()).append("\n\n");

        for (StackTraceElement element : exception.getStackTrace()) {
            body.append(element.toString()).append("\n");
        }

        return body.toString();
    }
}
