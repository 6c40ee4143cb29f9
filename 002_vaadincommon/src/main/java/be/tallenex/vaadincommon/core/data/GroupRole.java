/*
 * The three roles a member can hold within a user group.
 */
package be.tallenex.vaadincommon.core.data;

public enum GroupRole {
  OWNER,
  ADMIN,
  MEMBER
}
