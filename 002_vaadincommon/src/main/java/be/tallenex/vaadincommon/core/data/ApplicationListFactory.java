package be.tallenex.vaadincommon.core.data;

/**
 * Builds new ApplicationList instances, so subclasses of ApplicationList can be built.
 */
public interface ApplicationListFactory {

    ApplicationList buildApplicationList();

    ApplicationList buildApplicationList(Account account, String listCode, String listName, String description);
}
