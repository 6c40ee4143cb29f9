/*
 * Contract for list box entries: an id plus a display caption.
 */
package be.tallenex.vaadincommon.core.data;

public interface ListBoxItem {
	
	Long getId();
	String getCaption();
	
}
