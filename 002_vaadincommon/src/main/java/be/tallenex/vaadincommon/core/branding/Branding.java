package be.tallenex.vaadincommon.core.branding;

/**
 * The name and icon the application presents itself with on its login, registration and other
 * full-screen pages and in its mails.
 *
 * @param name the application name
 * @param icon URL of the logo, or {@code null} when no logo is configured
 */
public record Branding(String name, String icon) {
}
