/*
 * Creation contract for list items: one method builds an empty item, the other builds an item in a
 * list with value, label, description and rank, matching the parameters of ApplicationListItem's
 * two constructors.
 */
package be.tallenex.vaadincommon.core.data;

/**
 * Builds new ApplicationListItem instances, so subclasses of ApplicationListItem can be built.
 */
public interface ApplicationListItemFactory {

    ApplicationListItem buildApplicationListItem();

    ApplicationListItem buildApplicationListItem(ApplicationList applicationList,
                                                 String listValue,
                                                 String listLabel,
                                                 String listDescription,
                                                 Integer displayOrder);
}
