/*
 * Turns any Throwable escaping a controller into a bodiless response, choosing by kind: client
 * disconnects get 200, framework errors with a 4xx status keep that status and headers, malformed
 * bodies or parameters get 400, and all else is logged as an error and answered 500. Only that
 * last path reaches ErrorMailThrottle, which decides whether EmailService sends a mail. The checks
 * run in a fixed order, so an exception is classified by the first test it matches.
 */
package be.tallenex.vaadincommon.core.exceptions;

import be.tallenex.vaadincommon.core.email.EmailService;
import be.tallenex.vaadincommon.core.email.ErrorRepetition;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.coyote.CloseNowException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.stereotype.Component;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;
import org.springframework.web.multipart.MultipartException;

@ControllerAdvice
@Component
public class GlobalExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    private final EmailService mailService;
    private final ErrorMailThrottle errorMailThrottle;

    public GlobalExceptionHandler(EmailService mailService, ErrorMailThrottle errorMailThrottle) {
        this.mailService = mailService;
        this.errorMailThrottle = errorMailThrottle;
    }

    /**
     * Bound to Throwable, so Errors are handled here as well as exceptions.
     */
    @ExceptionHandler(Throwable.class)
    public ResponseEntity<Void> handleException(Throwable throwable) {

        // Checked first so a broken connection is never logged as an error or mailed, whatever its
        // type.
        if (isClientDisconnect(throwable)) {
            logger.debug("Client disconnected before the response was fully written: {}", throwable.getMessage());
            return ResponseEntity.ok().build();
        }

        // A 5xx ErrorResponse skips this branch and takes the error path below, so only
        // client-side statuses are echoed back unchanged, for example a 404 stays 404 instead of
        // becoming 500.
        if (throwable instanceof ErrorResponse errorResponse && errorResponse.getStatusCode().is4xxClientError()) {
            logger.debug("Rejected a bad request ({}): {}", errorResponse.getStatusCode(), throwable.getMessage());
            return ResponseEntity.status(errorResponse.getStatusCode()).headers(errorResponse.getHeaders()).build();
        }
        // Reached only by exceptions that are not a 4xx ErrorResponse.
        if (isMalformedRequest(throwable)) {
            logger.debug("Rejected a malformed request: {}", throwable.getMessage());
            return ResponseEntity.badRequest().build();
        }

        logger.error("An error has occured: " + throwable.getMessage(), throwable);
        // tryAcquire counts the occurrence even when it returns empty, so a suppressed error is
        // reported later. For example, an error mailed once and then raised 4 more times within 10
        // minutes leads to no mail for those 4; its next allowed mail carries a repetition count
        // of 4.
        errorMailThrottle.tryAcquire(throwable)
                .ifPresent(repetition -> mailService.sendErrorEmail(throwable, repetition));
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();

    }

    /**
     * A body with malformed content is a problem of the caller, not of the
     * application. It is answered with 400 instead of 500, so it is neither
     * logged as an error nor mailed.
     */
    private boolean isMalformedRequest(Throwable throwable) {
        return throwable instanceof MultipartException
                || throwable instanceof HttpMessageNotReadableException
                || throwable instanceof TypeMismatchException;
    }

    /**
     * Responses interrupted by the client are only logged on debug level and
     * not mailed.
     */
    private boolean isClientDisconnect(Throwable throwable) {
        return throwable instanceof AsyncRequestNotUsableException
                || throwable instanceof ClientAbortException
                || throwable instanceof CloseNowException;
    }


}
