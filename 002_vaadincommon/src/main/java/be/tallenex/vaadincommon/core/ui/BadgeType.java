/*
 * Three badge states: a neutral one, plus success and failure.
 */
package be.tallenex.vaadincommon.core.ui;

public enum BadgeType {
    NORMAL,
    SUCCESS,
    FAILURE,
}
