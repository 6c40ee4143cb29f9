package be.tallenex.vaadincommon.core.email;

/** An error that occurred but was not mailed, for the summary mail. */
public record SuppressedError(String errorType, String origin, String lastMessage, ErrorRepetition repetition) {
}
