/*
 * Handles application errors as Vaadin's error handler. Each throwable is first checked along its
 * cause chain for a client disconnect, which is only debug-logged; otherwise it gets a random
 * error code and is logged. AppException instances get a translated message dialog that matches
 * their severity. Any other error opens a dialog where the user can describe what they were doing,
 * and closing that dialog sends the error mail. Without a current UI, the mail goes out directly
 * if ErrorMailThrottle allows it. Dialog texts go through the Translator field, while AppException
 * texts use Translations directly.
 */
package be.tallenex.vaadincommon.core.exceptions;

import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.email.EmailService;
import be.tallenex.vaadincommon.core.environment.EnvironmentProperties;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.AuthenticatedUser;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;
import be.tallenex.vaadincommon.core.ui.components.MessageDialog;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.server.DefaultErrorHandler;
import com.vaadin.flow.server.ErrorEvent;
import com.vaadin.flow.server.ErrorHandler;
import com.vaadin.flow.server.VaadinSession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommonErrorHandler implements ErrorHandler {

    private static final Logger logger = LoggerFactory.getLogger(CommonErrorHandler.class);

    private static final String CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    /**
     * SecureRandom is thread-safe, so all error calls share one static instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final EmailService mailService;
    private final ErrorMailThrottle errorMailThrottle;
    private final EnvironmentProperties environment;
    private final Translator translator;

    @Autowired
    public CommonErrorHandler(EmailService mailService,
                              ErrorMailThrottle errorMailThrottle,
                              EnvironmentProperties environment) {
        // This constructor binds the translator to Translations::translate. The package-private
        // constructor accepts any Translator.
        this(mailService, errorMailThrottle, environment, Translations::translate);
    }

    CommonErrorHandler(EmailService mailService,
                       ErrorMailThrottle errorMailThrottle,
                       EnvironmentProperties environment,
                       Translator translator) {
        this.mailService = mailService;
        this.errorMailThrottle = errorMailThrottle;
        this.environment = environment;
        this.translator = translator;
    }

    @Override
    public void error(ErrorEvent event) {
        // This is Vaadin's entry point. It delegates to the Throwable overload, which other code
        // can also call directly.
        error(event.getThrowable());
    }

    /**
     * Handles an exception. Application exceptions are shown in a message dialog;
     * for all other errors a dialog lets the user describe what they were doing
     * before the error is mailed.
     */
    public void error(Throwable throwable) {
        if (isClientAbort(throwable)) {
            // The client dropped the connection while the response was being
            // written. There is nobody left to receive the error dialog
            // -> debug only, and no dialog.
            logger.debug("Client verbrak de verbinding tijdens de response; foutdialoog onderdrukt", throwable);
            return;
        }

        // findRelevantThrowable unwraps Vaadin's wrapper exceptions for logging and the dialog.
        // The AppException check below still tests the original throwable.
        Throwable relevantThrowable = DefaultErrorHandler.findRelevantThrowable(throwable);
        String errorCode = newErrorCode();
        // The same code goes into the log, the dialog and the mail description, so a user report
        // can be matched to its log entry. AppException dialogs do not show the code.
        logger.error("Error {}: {}", errorCode, relevantThrowable.getMessage(), relevantThrowable);

        if (throwable instanceof AppException) {
            AppException appException = (AppException) throwable;

            // A null severity matches no branch, so no dialog appears, but the method still
            // returns below.
            if (appException.getSeverity() == AppExceptionSeverity.ERROR) {
                MessageDialog.showError(
                        Translations.translate("app-exception.error.title"),
                        Translations.translate(appException.key(), appException.params()));
            } else if (appException.getSeverity() == AppExceptionSeverity.WARNING) {
                MessageDialog.showWarning(
                        Translations.translate("app-exception.warn.title"),
                        Translations.translate(appException.key(), appException.params()));
            } else if (appException.getSeverity() == AppExceptionSeverity.INFO) {
                MessageDialog.showInfo(
                        Translations.translate("app-exception.info.title"),
                        Translations.translate(appException.key(), appException.params()));
            }
            // AppExceptions never reach the error dialog or the error mail.
            return;
        }

        showErrorDialog(relevantThrowable, errorCode);
    }

    private void showErrorDialog(Throwable throwable, String errorCode) {
        // UI.getCurrent is bound to the thread, so errors handled on background threads find null
        // here.
        UI ui = UI.getCurrent();
        if (ui == null) {
            // Handling outside of a UI context (background job, ...) -> no dialog to show
            errorMailThrottle.tryAcquire(throwable)
                    .ifPresent(r -> mailService.sendErrorEmail(throwable, r));
            return;
        }

        // ui.access makes the dialog changes with the session locked.
        ui.access(() -> {
            // The user name is captured while the dialog is built and is null without an
            // authenticated user. The mail sent on close uses this captured value.
            String userName = AuthenticatedUser.authenticatedUser().get().map(User::getUsername).orElse(null);

            CommonDialog dialog = new CommonDialog(
                    translator.translate("error-handler-dialog.title"));
            // The text area is created here, not inside dialogContent, so the close listener below
            // can read what the user typed.
            TextArea textArea = new TextArea(translator.translate("error-handler-dialog.message"));
            dialog.setContent(dialogContent(throwable, errorCode, textArea));

            // Closing the dialog fires the opened-change listener, and that listener sends the
            // mail.
            Button closeButton = new Button(translator.translate("error-handler-dialog.close"), event -> dialog.close());
            closeButton.addThemeVariants(ButtonVariant.PRIMARY);
            dialog.addRightFooterComponent(closeButton);

            // The error is mailed once the dialog is closed
            dialog.addOpenedChangeListener(event -> {
                // The listener also fires when the dialog opens. Only the change to closed leads
                // to a mail.
                if (event.isOpened()) {
                    return;
                }

                // The description is built before the branch, so both mail paths carry the error
                // code.
                String description = mailDescription(errorCode, textArea.getValue());
                // Whitespace-only input counts as empty, so it still goes through the throttle.
                if (!textArea.getValue().isBlank()) {
                    // A description is always mailed
                    mailService.sendErrorEmail(throwable, userName, description);
                } else {
                    // Empty description -> only mail when the throttle allows it
                    errorMailThrottle.tryAcquire(throwable)
                            .ifPresent(repetition -> mailService.sendErrorEmail(throwable, userName, description, repetition));
                }
            });
            dialog.open();
        });
    }

    /**
     * Builds a subtitle, the text area and the error code line. Outside production it also adds a
     * hidden stack trace with a button that toggles it.
     */
    VerticalLayout dialogContent(Throwable throwable, String errorCode, TextArea textArea) {
        VerticalLayout content = new VerticalLayout();

        content.add(new Span(translator.translate("error-handler-dialog.sub-title")));

        textArea.setSizeFull();
        // The text area stays at least 400 px wide even when setSizeFull would give it less.
        textArea.setMinWidth(400, Unit.PIXELS);
        textArea.setMinRows(7);
        content.add(textArea);

        content.add(new Span(translator.translate("error-handler-dialog.error-code", errorCode)));

        if (!environment.isProduction()) {
            // The stack trace can only be shown outside production
            Span stackTrace = new Span(getStackTraceAsString(throwable));
            stackTrace.setVisible(false);
            // pre-wrap keeps the stack trace's line breaks and indentation and still wraps long
            // lines.
            stackTrace.getStyle().set("white-space", "pre-wrap");

            Button details = new Button(translator.translate("error-handler-dialog.show-details"));
            details.addClickListener(e -> {
                stackTrace.setVisible(!stackTrace.isVisible());
                // The label is chosen after toggling, so it always names what the next click will
                // do.
                details.setText(translator.translate(stackTrace.isVisible()
                        ? "error-handler-dialog.hide-details"
                        : "error-handler-dialog.show-details"));
            });

            content.add(details, stackTrace);
        }

        return content;
    }

    private static String mailDescription(String errorCode, String typed) {
        // Example: code AB23-CD45 with typed text "saving form" gives "Foutcode AB23-CD45", a
        // blank line, then "saving form". Null or blank text gives only the code part.
        return "Foutcode " + errorCode + (typed == null || typed.isBlank() ? "" : "\n\n" + typed);
    }

    static String newErrorCode() {
        // Capacity 9 is 8 random characters plus the dash.
        StringBuilder code = new StringBuilder(9);
        for (int i = 0; i < 8; i++) {
            // The dash is inserted before the fifth character, which gives the form XXXX-XXXX.
            if (i == 4) {
                code.append('-');
            }
            // nextInt(32) picks each character uniformly from the alphabet.
            code.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
        }
        return code.toString();
    }

    /**
     * Detects the common "client went away" runtime errors (Tomcat
     * {@code ClientAbortException}, Jetty {@code EofException}, HTTP/2
     * {@code CLOSED_RST}, ...) anywhere in the cause chain, by class name and
     * message.
     */
    private static boolean isClientAbort(Throwable throwable) {
        // Every link in the cause chain is checked, so an abort wrapped in other exceptions is
        // still recognised.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            String name = cause.getClass().getName();
            // Matching on the class-name suffix needs no container class on the classpath. It also
            // matches any other class whose name ends this way.
            if (name.endsWith("CloseNowException")
                    || name.endsWith("ClientAbortException")
                    || name.endsWith("StreamException")
                    || name.endsWith("EofException")) {
                return true;
            }

            String message = cause.getMessage();
            // Message checks catch disconnects reported by exceptions of other classes, such as a
            // plain "Broken pipe" or "Connection reset".
            if (message != null
                    && (message.contains("CLOSED_RST")
                            || message.contains("is not writable")
                            || message.contains("Broken pipe")
                            || message.contains("Connection reset"))) {
                return true;
            }

            // Throwable.getCause already returns null for a self-cause, so this check only matters
            // for subclasses that override getCause.
            if (cause.getCause() == cause) {
                break;
            }
        }

        return false;
    }

    private String getStackTraceAsString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    public void initialize() {
        // Must run where VaadinSession.getCurrent is set, such as inside a request.
        // CommonVaadinServiceInitListener also installs this handler on each new session.
        VaadinSession.getCurrent().setErrorHandler(this);
    }

    /**
     * Has the same shape as Translations.translate, a key plus format arguments, so a method
     * reference fits.
     */
    interface Translator {
        String translate(String key, Object... args);
    }
}
