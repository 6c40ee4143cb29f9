package be.tallenex.vaadincommon.core.views.admin.applicationlist.item;

import be.tallenex.vaadincommon.core.data.ApplicationList;

/**
 * Holds the list whose items are shown, taken from the route by initModel. The value stays null
 * until initModel sets it.
 */
public class ApplicationListItemLayoutModel {

    private ApplicationList list;

    public ApplicationList getList() {
        return list;
    }

    public void setList(ApplicationList list) {
        this.list = list;
    }
}
