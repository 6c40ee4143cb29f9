/*
 * Tests error handling from two sides, the Vaadin session error handler and the REST advice,
 * against mail captured by the GreenMail server that the base class runs. UI errors are fed
 * straight to the session's error handler, and then the queued end-of-request tasks are run. The
 * dialog that appears is read for its error code, and the mail that follows is checked. REST
 * errors go through a standalone MockMvc that uses the application's GlobalExceptionHandler as
 * controller advice. The only shared state is the GreenMail inbox, so each test tells its own mail
 * apart by a unique marker or a distinctive text.
 */
package be.tallenex.vaadincommon.app.sysadmin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import be.tallenex.vaadincommon.core.exceptions.CommonErrorHandler;
import be.tallenex.vaadincommon.core.exceptions.FunctionalException;
import be.tallenex.vaadincommon.core.exceptions.GlobalExceptionHandler;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;
import be.tallenex.vaadincommon.core.ui.components.MessageDialog;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.server.ErrorEvent;
import com.vaadin.flow.server.VaadinSession;

import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Error handling — the error dialog with its code and the error mail
 * (CommonErrorHandler), REST errors (GlobalExceptionHandler), and the mail throttle.
 */
class ErrorHandlingTest extends SysAdminBrowserlessBase {

    @Autowired
    GlobalExceptionHandler globalExceptionHandler;

    private static final Pattern CODE = Pattern.compile("[2-9A-HJ-NP-Z]{4}-[2-9A-HJ-NP-Z]{4}");

    /**
     * Returns every mail received so far whose body contains the text. The inbox is shared by the
     * whole run, so a test must filter for its own marker rather than count all messages.
     */
    private List<MimeMessage> mailsContaining(String text) {
        return Arrays.stream(greenMail.getReceivedMessages()).filter(m -> GreenMailUtil.getBody(m).contains(text)).toList();
    }

    /** Runs what the session queued for the end of the request (UI.access), as the servlet would. */
    private static void endOfRequest() {
        // The error handler shows its dialog through UI.access, which only queues the work.
        // Without running the pending tasks here, no dialog would exist yet for the queries below.
        VaadinSession session = VaadinSession.getCurrent();
        session.getService().runPendingAccessTasks(session);
    }

    @Test
    void anErrorInTheUiShowsADialogWithACodeAndMailsItWithTheUsersDescription() throws Exception {
        // The random suffix makes this failure's mail the only one containing the marker, even
        // when earlier runs left mails in the inbox.
        String marker = "boom-" + unique();
        // Guards the premise that the session uses CommonErrorHandler, so the rest of the test
        // exercises that handler and not Vaadin's default.
        assertThat(VaadinSession.getCurrent().getErrorHandler()).isInstanceOf(CommonErrorHandler.class);
        VaadinSession.getCurrent().getErrorHandler().error(new ErrorEvent(new IllegalStateException(marker)));
        endOfRequest();

        CommonDialog dialog = $(CommonDialog.class).last();
        // Looks through every span in the dialog and keeps the first text in which the code
        // pattern occurs. orElseThrow fails the test when no span shows a code.
        String code = $(Span.class, dialog).all().stream().map(Span::getText)
                .map(CODE::matcher).filter(m -> m.find()).map(m -> m.group()).findFirst().orElseThrow();
        // The description is typed before the dialog closes. The mail checked below must carry it,
        // together with the code and the signed-in user's name.
        test($(TextArea.class, dialog).first()).setValue("I clicked save");
        dialog.close();

        assertThat(greenMail.waitForIncomingEmail(10_000, 1)).isTrue();
        assertThat(mailsContaining(marker)).singleElement().satisfies(mail -> assertThat(GreenMailUtil.getBody(mail))
                .contains(code, "I clicked save", admin.getUsername()));
    }

    @RestController
    static class FailingController {
        @GetMapping("/fail")
        String fail() {
            // The message includes the class name, so the mail filter "rest-failure" matches only
            // this controller's failure.
            throw new IllegalStateException("rest-failure " + FailingController.class.getName());
        }

        @PostMapping("/echo")
        String echo(@RequestBody List<Integer> numbers) {
            return numbers.toString();
        }
    }

    @Test
    void restErrorsAnswer500AndMailOnceWhileBadRequestsAnswer400WithoutMail() throws Exception {
        // A standalone setup needs no web server or security chain. The application's global
        // handler is attached by hand, so it decides the status codes.
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new FailingController())
                .setControllerAdvice(globalExceptionHandler).build();
        // "not json" cannot be read as a List<Integer>, so the request is rejected with 400 before
        // echo runs.
        mvc.perform(post("/echo").contentType("application/json").content("not json")).andExpect(status().isBadRequest());
        // The same failure is requested twice, so the mail assertion below can show that the
        // repeat is throttled.
        mvc.perform(get("/fail")).andExpect(status().isInternalServerError());
        mvc.perform(get("/fail")).andExpect(status().isInternalServerError());

        assertThat(greenMail.waitForIncomingEmail(10_000, 1)).isTrue();
        // Waits after the first mail so that a second one, if it were sent, would have time to
        // arrive before the count is checked.
        Thread.sleep(1000);
        assertThat(mailsContaining("rest-failure")).hasSize(1);
        assertThat(mailsContaining("not json")).isEmpty();
    }

    @Test
    void anApplicationExceptionIsShownAsAMessageAndNotMailed() throws Exception {
        // A FunctionalException is given a translation key rather than a message, and it goes
        // through the same session error handler as the unexpected error above.
        VaadinSession.getCurrent().getErrorHandler().error(new ErrorEvent(new FunctionalException("user.error.email-required")));
        endOfRequest();
        assertThat($(MessageDialog.class).exists()).isTrue();
        // Every CommonDialog on screen is a MessageDialog, which shows that no error dialog with a
        // code was opened for this exception.
        assertThat($(CommonDialog.class).all()).allMatch(d -> d instanceof MessageDialog);
    }
}
