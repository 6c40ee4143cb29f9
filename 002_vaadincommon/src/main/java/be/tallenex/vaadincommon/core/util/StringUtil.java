package be.tallenex.vaadincommon.core.util;

/**
 * Small string helpers for display texts.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Cuts the text to at most maxLength characters; null stays null.
     */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    /**
     * A display name as it may be shown: control characters become spaces, runs of whitespace
     * become one space and the ends are trimmed. Null, or nothing left, gives null.
     */
    public static String cleanDisplayName(String displayName) {
        if (displayName == null) {
            return null;
        }
        String cleaned = displayName.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
        return cleaned.isEmpty() ? null : cleaned;
    }
}
