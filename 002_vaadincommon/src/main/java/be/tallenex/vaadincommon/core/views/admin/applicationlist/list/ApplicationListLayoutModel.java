/*
 * Holds the lists loaded for the application list screen; the field stays null until setLists is
 * called.
 */
package be.tallenex.vaadincommon.core.views.admin.applicationlist.list;

import be.tallenex.vaadincommon.core.data.ApplicationList;

import java.util.List;

public class ApplicationListLayoutModel {

    private List<ApplicationList> lists;

    public List<ApplicationList> getLists() {
        return lists;
    }

    public void setLists(List<ApplicationList> lists) {
        this.lists = lists;
    }
}
