/*
 * Declares the three fixed roles: USER, ADMIN and SYSTEM_ADMIN.
 */
package be.tallenex.vaadincommon.core.data;

public enum Role {

    USER,

    ADMIN,

    SYSTEM_ADMIN

}
