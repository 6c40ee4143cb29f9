package be.tallenex.vaadincommon.core.data;

/**
 * Sort order for ApplicationList items.
 * 
 * <p>Defines the display order strategy for items in a list:
 * <ul>
 *   <li>{@link #BY_NAME} - Sort items alphabetically by label
 *   <li>{@link #BY_RANK} - Sort items by their explicit displayOrder value
 * </ul>
 */
public enum ApplicationListSortOrder {
    
    /**
     * Sort items alphabetically by their display label.
     */
    BY_NAME,
    
    /**
     * Sort items by their explicit displayOrder value.
     */
    BY_RANK
}
