/*
 * Sorts items by ascending item rank. An item with a null rank comes before any ranked item, and
 * two items with null ranks compare as equal.
 */
package be.tallenex.vaadincommon.core.config.configoptions;

import java.util.Comparator;

public class ApplicationListItemResourceRankComparator implements Comparator<ApplicationListItemResource> {
    @Override
    public int compare(ApplicationListItemResource o1, ApplicationListItemResource o2) {
        if (o1.getItemRank() != null && o2.getItemRank() != null) {
            return o1.getItemRank().compareTo(o2.getItemRank());
        } else if (o1.getItemRank() == null) {
            return o2.getItemRank() == null ? 0 : -1;
        } else return 1;
    }
}
