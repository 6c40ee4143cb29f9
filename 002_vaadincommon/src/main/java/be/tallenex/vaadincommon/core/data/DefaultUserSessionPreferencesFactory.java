/*
 * Default UserSessionPreferencesFactory returning a fresh UserSessionPreferences, built without
 * arguments, on each call.
 */
package be.tallenex.vaadincommon.core.data;

public class DefaultUserSessionPreferencesFactory implements UserSessionPreferencesFactory {
  @Override
  public UserSessionPreferences buildUserSessionPreferences() {
    return new UserSessionPreferences();
  }
}
