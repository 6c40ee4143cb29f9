package be.tallenex.vaadincommon.core.data;

/**
 * a User Session Preferences Factory returns a new instance of a concrete User Session Preferences, so subclasses of User Session Preferences can be built.
 */
public interface UserSessionPreferencesFactory {

    UserSessionPreferences buildUserSessionPreferences();
}
