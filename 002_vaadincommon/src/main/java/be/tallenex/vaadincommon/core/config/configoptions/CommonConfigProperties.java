/*
 * String constants for system and session settings: database details, the scheduler thread count,
 * offline and maintenance flags, subscriptions, the environment, the HTTP session timeout and
 * reconnect behaviour.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

public class CommonConfigProperties {

    /**
     * The string values are the keys, not the field names, so editing a string changes the key
     * every caller looks up.
     */
    public static final String SYSTEM_DB_VERSION = "database version";
    public static final String SYSTEM_DB_TIMEZONE = "database timezone";
    public static final String SYSTEM_DEFAULT_CRON_SCHEDULER_THREAD_COUNT = "default cron scheduler thead count";
    public static final String SYSTEM_OFFLINE = "system is offline";
    public static final String SYSTEM_DROPBOX_ACCESS_TOKEN = "system dropbox access token";
    public static final String SYSTEM_SUBSCRIPTIONS_ENABLED = "system subscriptions enabled";
    public static final String SYSTEM_MAINTENANCE_ENABLED = "system maintenance enabled";
    public static final String SYSTEM_ENVIRONMENT = "system.environment";
    public static final String HTTP_SESSION_TIMEOUT = "http session timeout";
    public static final String RECONNECT_ON_SESSION_TIMEOUT = "reconnect on session timeout";
    public static final String RECONNECT_ON_COMMUNICATION_ERROR = "reconnect on communication error";
}
