/*
 * Title strings shared by the PWA settings and the application context.
 */
package be.tallenex.vaadincommon.emptyapp;

/**
 * The application constants.
 */
public class ApplicationConstants {

    public static final String TITLE = "Empty App";
    public static final String TITLE_SHORT = "EA";

}
