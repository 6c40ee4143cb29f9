package be.tallenex.vaadincommon.core.services;

/**
 * The stored form of an application list item code (its value).
 */
public final class ApplicationListItemCodes {

    private ApplicationListItemCodes() {
    }

    /**
     * Normalizes a code to the form it is stored and compared in: surrounding whitespace is
     * removed. A blank code becomes the empty string and {@code null} stays {@code null}.
     *
     * @param code the code as entered
     * @return the normalized code
     */
    public static String normalize(String code) {
        return code == null ? null : code.strip();
    }
}
