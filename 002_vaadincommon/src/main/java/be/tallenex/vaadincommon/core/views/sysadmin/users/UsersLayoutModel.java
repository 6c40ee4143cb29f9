/*
 * Empty model created by UsersLayout.initModel on each navigation; it holds no state.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.users;

public class UsersLayoutModel {
}
