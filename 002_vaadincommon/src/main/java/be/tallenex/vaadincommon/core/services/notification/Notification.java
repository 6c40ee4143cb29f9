/*
 * Carries one notification's category and texts through a fluent, mutable builder. Creation goes
 * only through notification(categoryCode), since the constructor is private.
 * GenericNotificationServiceImpl routes EMAIL with subject and longMessage and PUSH with subject,
 * shortMessage and url, so set the message each channel needs.
 */
package be.tallenex.vaadincommon.core.services.notification;

/**
 * Builder for notifications sent through the notification system.
 * Supports fluent API for easy construction.
 */
public class Notification {

    private String categoryCode;
    private String subject;
    private String longMessage;
    private String shortMessage;
    /**
     * Defaults to "/" so a push click still has a target when url() is never called; url(null)
     * overwrites this default.
     */
    private String url = "/";

    private Notification() {
    }

    /**
     * Create a new notification with the given category code.
     */
    public static Notification notification(String categoryCode) {
        return new Notification().categoryCode(categoryCode);
    }

    public Notification categoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
        return this;
    }

    public Notification subject(String subject) {
        this.subject = subject;
        return this;
    }

    public Notification longMessage(String longMessage) {
        this.longMessage = longMessage;
        return this;
    }

    public Notification shortMessage(String shortMessage) {
        this.shortMessage = shortMessage;
        return this;
    }

    /**
     * The setters do no validation, and each returns the same instance for chaining.
     */
    public Notification url(String url) {
        this.url = url;
        return this;
    }

    // Getters

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getSubject() {
        return subject;
    }

    public String getLongMessage() {
        return longMessage;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public String getUrl() {
        return url;
    }
}
