/*
 * Severities that CommonErrorHandler maps to info, warning or error dialogs.
 */
package be.tallenex.vaadincommon.core.exceptions;

public enum AppExceptionSeverity {
    INFO, WARNING, ERROR
}
