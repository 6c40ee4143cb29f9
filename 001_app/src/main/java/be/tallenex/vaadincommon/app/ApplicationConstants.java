package be.tallenex.vaadincommon.app;

/**
 * Application-wide constants
 */
public class ApplicationConstants {

	/**
	 * The application title shown in the header and in the PWA manifest
	 */
	public static final String TITLE = "Tallenex Vaadin Common";

	/**
	 * Short title for PWA (Progressive Web App) mode.
	 */
	public static final String TITLE_SHORT = "NVC";
}
