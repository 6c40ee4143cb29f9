/*
 * User contract for login and password handling: identity, hashed password, reset token and a
 * forced-change flag.
 */
package be.tallenex.vaadincommon.core.data;

public interface IUser {
  Long getId();
  
  String getUsername();

  String getHashedPassword();

  void setHashedPassword(String hashedPassword);

  void setForgotPasswordToken(String forgotPasswordToken);

  String getForgotPasswordToken();

  boolean isPasswordChangeRequired();

  void setPasswordChangeRequired(boolean passwordChangeRequired);
}
